/*
 * Runs HiveUtils against an embedded Hive metastore kept in a Derby database under the class
 * temporary folder. Setup builds the HiveConf, starts a session, creates table t partitioned by p
 * with partitions x and y through a Driver, then opens a metastore client and keeps the metadata
 * for t; the tests read that shared table, and the client is closed after they have all run. The
 * tests cover partition listing and pruning, how applyFilter splits a predicate into pruned
 * partitions, a residual filter and job settings, column projection, type checks and expression
 * serialization.
 */
package oracle.hadoop.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.metadata.VirtualColumn;
import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.mapred.JobConf;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HiveUtilsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static HiveConf hconf;
    private static HiveMetaStoreClient client;
    private static Table table;

    @BeforeClass
    public static void createMetastore() throws Exception {
        String dir = tmp.getRoot().getPath();
        Configuration conf = new Configuration();
        // The metastore, warehouse, scratch and resource paths all point into the temporary
        // folder, so the run's files stay inside it.
        conf.set("javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + dir + "/metastore_db;create=true");
        conf.set("hive.metastore.warehouse.dir", "file://" + dir + "/warehouse");
        conf.set("hive.exec.scratchdir", dir + "/scratch");
        conf.set("hive.exec.local.scratchdir", dir + "/localscratch");
        conf.set("hive.downloaded.resources.dir", dir + "/resources");
        hconf = HiveUtils.newHiveConf(conf);
        // The session is set up before the Driver runs any statement.
        HiveUtils.setupSession(hconf);
        Driver driver = new Driver(hconf);
        for (String ddl : new String[] {"create table t (a int, b string) partitioned by (p string)",
                "alter table t add partition (p='x')", "alter table t add partition (p='y')"}) {
            // A nonzero response code fails the setup, with the statement as the message.
            assertEquals(ddl, 0, driver.run(ddl).getResponseCode());
        }
        driver.destroy();
        client = HiveUtils.newHiveMetaStoreClient(hconf);
        // The thrift Table is kept; applyFilter wraps it in the query-layer Table on each call.
        table = client.getTable("default", "t");
    }

    @AfterClass
    public static void closeClient() {
        client.close();
    }

    /**
     * Flattens the partition values and sorts them, so assertions do not depend on the order in
     * which partitions come back.
     */
    private static List<String> values(Collection<Partition> partitions) {
        List<String> values = new ArrayList<>();
        for (Partition p : partitions) {
            values.addAll(p.getValues());
        }
        Collections.sort(values);
        return values;
    }

    private static ExprNodeDesc applyFilter(String predicate, String[] fields, List<VirtualColumn> allowed,
            JobConf jobConf, Collection<Partition> partitions) throws HiveException {
        // Passes the shared table and hconf with the flag fixed to true, so each test varies only
        // the predicate, the fields, the allowed virtual columns and the outputs it inspects.
        return HiveUtils.applyFilter(hconf, new org.apache.hadoop.hive.ql.metadata.Table(table), fields,
                predicate, true, allowed, jobConf, partitions);
    }

    @Test
    public void listsAndPrunesPartitions() throws Exception {
        assertEquals("__HIVE_DEFAULT_PARTITION__", HiveUtils.getHiveDefaultPartitionName(hconf));
        // A null predicate lists all partitions through the client.
        assertEquals(Arrays.asList("x", "y"), values(HiveUtils.getPartitions(client, hconf, table, null)));
        // With a predicate the call succeeds with no client, pruning to x.
        assertEquals(Arrays.asList("x"), values(HiveUtils.getPartitions(null, hconf, table, "p = 'x'")));
        assertEquals(Arrays.asList("x"), values(HiveUtils.filterPartitionsWithPredicate(hconf, table, "p = 'x'", true)));
    }

    @Test
    public void applyFilterGivesResidualPartitionsPushedFilterAndColumns() throws Exception {
        JobConf jobConf = new JobConf();
        List<Partition> partitions = new ArrayList<>();
        ExprNodeDesc residual = applyFilter("p = 'x' and a > 1", null, Collections.<VirtualColumn>emptyList(),
                jobConf, partitions);
        // The partition term is used for pruning and dropped from the residual, leaving only the
        // condition on a, typed boolean.
        assertEquals("(a > 1)", residual.getExprString());
        assertEquals("boolean", residual.getTypeString());
        assertEquals(Arrays.asList("x"), values(partitions));
        // The job configuration gets the whole predicate, as text and serialized, not only the
        // residual.
        assertEquals("((p = 'x') and (a > 1))", jobConf.get("hive.io.filter.text"));
        assertNotNull(jobConf.get("hive.io.filter.expr.serialized"));
        // Only the data columns are listed, not the partition column p, and with no fields given
        // both are read.
        assertEquals("a,b", jobConf.get("columns"));
        assertEquals("0,1", jobConf.get("hive.io.file.readcolumn.ids"));

        // the residual evaluates on a row
        ObjectInspector row = org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory
                .getStandardStructObjectInspector(Arrays.asList("a", "b"), Arrays.<ObjectInspector>asList(
                        PrimitiveObjectInspectorFactory.javaIntObjectInspector,
                        PrimitiveObjectInspectorFactory.javaStringObjectInspector));
        org.apache.hadoop.hive.ql.exec.ExprNodeEvaluator<?> evaluator = HiveUtils.getExprEvaluator(residual);
        evaluator.initialize(row);
        // Evaluating on the row (2, "z") gives true because 2 > 1.
        assertEquals(Boolean.TRUE, ((org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector)
                evaluator.getOutputOI()).getPrimitiveJavaObject(evaluator.evaluate(Arrays.asList(2, "z"))));
    }

    @Test
    public void applyFilterRulesAndRefusals() throws Exception {
        JobConf jobConf = new JobConf();
        // When pruning consumes the whole predicate there is no residual and null is returned.
        assertNull(applyFilter("p = 'y'", new String[] {"b"}, Collections.<VirtualColumn>emptyList(), jobConf,
                new ArrayList<Partition>()));
        // Projecting field b reads only column index 1.
        assertEquals("1", jobConf.get("hive.io.file.readcolumn.ids"));
        assertEquals("b", jobConf.get("hive.io.file.readcolumn.names"));

        List<VirtualColumn> none = Collections.emptyList();
        // Predicates that are not boolean expressions, that carry extra clauses such as order by,
        // or that use a virtual column not passed as allowed are rejected with HiveException.
        assertThrows(HiveException.class, () -> applyFilter("a + 1", null, none, new JobConf(), new ArrayList<>()));
        assertThrows(HiveException.class,
                () -> applyFilter("a > 1 order by a", null, none, new JobConf(), new ArrayList<>()));
        assertThrows(HiveException.class,
                () -> applyFilter("INPUT__FILE__NAME = 'f'", null, none, new JobConf(), new ArrayList<>()));
        // Allowing FILENAME lets the same predicate through.
        assertNotNull(applyFilter("INPUT__FILE__NAME = 'f'", null, Arrays.asList(VirtualColumn.FILENAME),
                new JobConf(), new ArrayList<Partition>()));
    }

    @Test
    public void pushProjectionsAndCheckType() throws HiveException {
        Configuration conf = new Configuration(false);
        // Field names match regardless of case: "B,a" resolves to the ids 0,1.
        HiveUtils.pushProjections(conf, table.getSd(), "B,a");
        assertEquals("0,1", conf.get("hive.io.file.readcolumn.ids"));
        assertEquals("int,string", conf.get("columns.types"));
        // With every column named, the read-all-columns flag is set to true.
        assertEquals("true", conf.get("hive.io.file.read.all.columns"));

        ExprNodeDesc column = new ExprNodeColumnDesc(TypeInfoFactory.intTypeInfo, "a", "t", false);
        HiveUtils.checkType(column, "int");
        // A null expression passes any type check.
        HiveUtils.checkType(null, "boolean");
        // A type that differs from the expression's type throws HiveException.
        assertThrows(HiveException.class, () -> HiveUtils.checkType(column, "boolean"));
    }

    @Test
    public void expressionsSerializeAndDeserialize() throws Exception {
        ExprNodeDesc residual = applyFilter("a > 1", null, Collections.<VirtualColumn>emptyList(), new JobConf(),
                new ArrayList<Partition>());
        // Both the current and the older serialized forms round-trip to an expression that isSame
        // reports as equal.
        assertTrue(residual.isSame(HiveUtils.deserialize(HiveUtils.serialize(residual))));
        assertTrue(residual.isSame(HiveUtils.deserializeExprOld(HiveUtils.serializeExprOld(residual))));

        ExprNodeDesc column = new ExprNodeColumnDesc(TypeInfoFactory.stringTypeInfo, "b", "t", false);
        // A bare column reference round-trips too.
        assertTrue(column.isSame(HiveUtils.deserialize(HiveUtils.serialize(column))));
    }
}
