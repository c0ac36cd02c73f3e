package oracle.hadoop.utils;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaHookLoader;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.QueryPlan;
import org.apache.hadoop.hive.ql.QueryProperties;
import org.apache.hadoop.hive.ql.exec.ExprNodeEvaluator;
import org.apache.hadoop.hive.ql.exec.ExprNodeEvaluatorFactory;
import org.apache.hadoop.hive.ql.exec.FilterOperator;
import org.apache.hadoop.hive.ql.exec.TableScanOperator;
import org.apache.hadoop.hive.ql.exec.Task;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.hooks.ReadEntity;
import org.apache.hadoop.hive.ql.io.HiveInputFormat;
import org.apache.hadoop.hive.ql.lib.Node;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.metadata.HiveStoragePredicateHandler;
import org.apache.hadoop.hive.ql.metadata.VirtualColumn;
import org.apache.hadoop.hive.ql.optimizer.ppr.PartitionPruner;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.plan.MapWork;
import org.apache.hadoop.hive.ql.plan.TableScanDesc;
import org.apache.hadoop.hive.ql.plan.api.Query;
import org.apache.hadoop.hive.ql.plan.api.Stage;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFCoalesce;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.StringUtils;
import org.apache.thrift.TException;

/**
 * This class encapsulates the Hive API dependencies for the metastore {@link HiveMetaStoreClient HiveMetaStoreClient} and 
 * interpreting a {@link QueryPlan QueryPlan}<br>
 * <br>
 * {@code filterPartitionsWithPredicate} is called to filter data using partition pruning.<br>
 * {@code applyFilter} is called to extract row filters.<br>
 * <br>
 * Reflection is used where Hive method signatures differ between versions.
 */
public class HiveUtils
{
  // Methods with version dependent alternatives:
  // SerializationUtilities.serializeExpression or Utilities.serializeExpression
  // SerializationUtilities.deserializeExpression or Utilities.deserializeExpression

  static Log LOG =  LogFactory.getLog(HiveUtils.class.getName());

  /**
   * Create a new HiveConf object
   * 
   * @param conf    provides the Hadoop configuration values
   * @return        the new HiveConf
   */
  public static HiveConf newHiveConf(Configuration conf)
  {
    return new HiveConf(conf, SessionState.class);
  }

  static void setupSession(HiveConf hconf)
  {
    // create SessionState
    SessionState session = new SessionState(hconf);
    session.setIsSilent(true);
    session.setIsVerbose(false);
    SessionState.start(session);
  }

  /**
   * Create a new HiveMetaStoreClient, with handling for changing constructor signature
   * @param hConf
   * @return
   * @throws MetaException
   */
  public static HiveMetaStoreClient newHiveMetaStoreClient(HiveConf hConf) throws MetaException
  {
    try
    {
      Constructor<HiveMetaStoreClient> c = HiveMetaStoreClient.class
          .getConstructor(Configuration.class, HiveMetaHookLoader.class);
      return c.newInstance(hConf, null);
    }
    catch (NoSuchMethodException | SecurityException | InvocationTargetException | IllegalAccessException | InstantiationException e)
    {
      return new HiveMetaStoreClient(hConf, null);
    }
  }

  /**
   * Allow the default Hive partition name to be retrieved, without direct
   * reference to the {@link HiveConf} class.
   *
   * @param conf Hadoop configuration.
   * @return     Hive default partition name.
   */
  public static String getHiveDefaultPartitionName(Configuration conf)
  {
    return HiveConf.getVar(conf, HiveConf.ConfVars.DEFAULTPARTITIONNAME);
  }

  /**
   * Get the list of partitions filtered using the specified filter
   * 
   * @param client      Hive Metastore client
   * @param hConf       HiveConf associated with the client
   * @param table       the Hive metadata table
   * @param hiveQlFilter      filter on the partitions
   * @return            collection of metastore API partitions matching the filter
   * @throws MetaException
   * @throws TException 
   * @throws HiveException 
   */
  public static Collection<Partition> getPartitions(HiveMetaStoreClient client, HiveConf hConf, Table table, String hiveQlFilter) throws MetaException, TException, HiveException
  {
    Collection<Partition> partitions;
    
    if (hiveQlFilter == null)
    {
      HiveMetaStoreClient ownClient = null;
      if( null == client )
        client = ownClient = newHiveMetaStoreClient(hConf);
      try
      {
        partitions = client.listPartitions(table.getDbName(), table.getTableName(), (short)-1);
      }
      finally
      {
        // close only the client opened here
        if( null != ownClient )
          ownClient.close();
      }
    }
    else
      partitions = filterPartitionsWithPredicate(hConf, table, hiveQlFilter, true);

    if (partitions == null)
    {
      partitions = Collections.emptyList();
    }
    return partitions;
  }

  /**
   * Filter a list of partitions using the specified partition pruning predicate
   * 
   * @param hconf             Hadoop configuration
   * @param table             represents the HiveQL table used to filter the partition
   * @param hiveQlPredicate   HiveQL expression used to filter the partitions
   * @param disableVarSubst  determine whether variable substitution in {variable} disabled
   * @return Collection       of matching partitions
   * @throws HiveException 
   */
  public static Collection<Partition> filterPartitionsWithPredicate(HiveConf hconf,
                Table table, String hiveQlPredicate, boolean disableVarSubst) throws HiveException
  {
    List<Partition> partList = new LinkedList<>();

    applyFilter(hconf,
                new org.apache.hadoop.hive.ql.metadata.Table(table),
                (String[])null,       // all fields
                hiveQlPredicate,
                disableVarSubst,
                Collections.<VirtualColumn>emptyList(),
                new JobConf(),
                partList);
    return partList;
  }

  /**
   * Set configuration properties that reflect the columns referenced in {@code hiveReferencedFields}.
   *
   * @param conf  configuration
   * @param sd     metastore descriptor of the table
   * @param hiveReferencedFields  comma separated fields to be projected
   */
  public static void pushProjections(Configuration conf, StorageDescriptor sd, String hiveReferencedFields)
  {
    if (null == hiveReferencedFields)
      return;   // ok, assume there's no need to project

    String[] hiveReferencedFieldsNames = StringUtils.getStrings(hiveReferencedFields);

    pushProjections(conf,
                    getFieldNames(sd),
                    getFieldTypes(sd),
                    hiveReferencedFieldsNames);
  }

  private static String[] getFieldNames(StorageDescriptor sd)
  {
    List<FieldSchema> hiveCols = sd.getCols();
    String[] hiveColNames = new String[hiveCols.size()];
    int colIdx = 0;
    for(FieldSchema fs : hiveCols)
      hiveColNames[colIdx++] = fs.getName();
    return hiveColNames;
  }

  private static String[] getFieldTypes(StorageDescriptor sd)
  {
    List<FieldSchema> hiveCols = sd.getCols();
    String[] hiveColTypes = new String[hiveCols.size()];
    int colIdx = 0;
    for(FieldSchema fs : hiveCols)
      hiveColTypes[colIdx++] = fs.getType();
    return hiveColTypes;
  }


  public static void pushProjections(Configuration conf,
                                     String[] hiveFieldNames,
                                     String[] hiveFieldTypes,
                                     String[] hiveReferencedFieldsNames)
  {
		  Set<String> hiveReferencedFieldsNamesSet = new HashSet<> ();
		  for(String hc : hiveReferencedFieldsNames)
		  {
		    hiveReferencedFieldsNamesSet.add(hc.toLowerCase());
		  }

      List<String> colsIDs = new ArrayList<>(hiveReferencedFieldsNamesSet.size());
      List<String> colsNames = new ArrayList<>(hiveReferencedFieldsNamesSet.size());

      for (int fieldInx = 0; fieldInx < hiveFieldNames.length; fieldInx++)
      {
        String fieldName = hiveFieldNames[fieldInx];
        if (hiveReferencedFieldsNamesSet.contains(fieldName))
        {
          colsIDs.add("" + fieldInx);
          colsNames.add(fieldName);
        }
      }

      pushProjections(conf, hiveFieldNames, hiveFieldTypes, colsNames, colsIDs);
  }

  /*
   * @param hiveFieldNames an array of Hive table field names
   * @param referencedColsNames the Hive field names of the fields referenced in the query
   * @param referencedColsIDs the Hive field IDs of the fields referenced in the query
   */
  private static void pushProjections(Configuration conf, String[] hiveFieldNames, String[] hiveFieldTypes, List<String> referencedColsNames, List<String> referencedColsIDs)
  {
    int referencedColCount = referencedColsNames.size();
    if( referencedColsIDs.size() != referencedColCount )
      throw new IllegalStateException("List size mismatch: " + referencedColCount + " " + referencedColsIDs.size());

    conf.setBoolean("hive.io.file.read.all.columns", referencedColCount == hiveFieldNames.length);
    conf.set("hive.io.file.readcolumn.ids", StringUtils.arrayToString(referencedColsIDs.toArray(new String[referencedColCount])));
    conf.set("columns", StringUtils.arrayToString(hiveFieldNames));
    if (hiveFieldTypes != null)
      conf.set("columns.types", StringUtils.arrayToString(hiveFieldTypes));
    else
      conf.set("columns.types","");
    conf.set("hive.io.file.readcolumn.names", StringUtils.arrayToString(referencedColsNames.toArray(new String[referencedColCount])));
  }

  private static List<String> toStringList(List<?> l)
  {
    List<String> out = new ArrayList<>(l.size());
    for(Object o : l)
      out.add(""+ o);
    return out;
  }

  public static String serialize(ExprNodeDesc expr)
  {
    if(null == expr)
       return null;

    try
    {
      Class<?> serializationUtilsClass = Class.forName("org.apache.hadoop.hive.ql.exec.SerializationUtilities");
      Method m = serializationUtilsClass.getDeclaredMethod("serializeExpression", ExprNodeGenericFuncDesc.class);

      // wrap a non-function expression in a single argument coalesce
      if (!(expr instanceof ExprNodeGenericFuncDesc)) 
      {
        List<ExprNodeDesc> children = new ArrayList<>(1);
        children.add(expr);
        expr = new ExprNodeGenericFuncDesc(expr.getTypeInfo(), new GenericUDFCoalesce(), children);
      }

      return (String)m.invoke(null, expr);
    }
    catch(ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
    {
      // SerializationUtilities not available, fall back to Utilities
      try
      {
        Method m = Utilities.class.getDeclaredMethod("serializeExpression", ExprNodeDesc.class);
        return (String)m.invoke(null, expr);
      }
      catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException e1)
      {
        ExprNodeGenericFuncDesc engfd;
        if (expr instanceof ExprNodeGenericFuncDesc)
            engfd = (ExprNodeGenericFuncDesc) expr;
        else
        {
          List<ExprNodeDesc> children = new ArrayList<>(1);
          children.add(expr);
          engfd = new ExprNodeGenericFuncDesc(expr.getTypeInfo(), new GenericUDFCoalesce(), children);
        }
          
        return Utilities.serializeExpression(engfd);
      }
    }
  }

  public static ExprNodeDesc deserialize(String s)
  {
    if(null == s)
       return null;

    ExprNodeGenericFuncDesc root;
    try
    {
      Class<?> serializationUtilsClass = Class.forName("org.apache.hadoop.hive.ql.exec.SerializationUtilities");
      Method m = serializationUtilsClass.getDeclaredMethod("deserializeExpression", String.class);
      root = (ExprNodeGenericFuncDesc) m.invoke(null, s);

      // unwrap a single argument coalesce added by serialize
      if (!(root.getGenericUDF() instanceof GenericUDFCoalesce))
        return root;
      
      List<ExprNodeDesc> children = root.getChildren();
      if (children.size() != 1)
        return root;
      
      return children.get(0);
    }
    catch(ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
    {
      // SerializationUtilities not available, fall back to Utilities
      try
      {
        Method m = Utilities.class.getDeclaredMethod("deserializeExpression", String.class, Configuration.class);
        return (ExprNodeDesc)m.invoke(null, s, (Object)null);
      }
      catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException e1)
      {
        root = Utilities.deserializeExpression(s);
        
        // unwrap a single argument coalesce added by serialize
        if (!(root.getGenericUDF() instanceof GenericUDFCoalesce))
          return root;
        
        List<ExprNodeDesc> children = root.getChildren();
        if (children.size() != 1)
          return root;
        
        return children.get(0);
      }
    }
  }

  /**
   * Serialize the expression as XML using {@link XMLEncoder}.
   *
   * @param expr expression to serialize
   * @return XML text of the expression
   */
  public static String serializeExprOld(ExprNodeDesc expr)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try (XMLEncoder  encoder = new XMLEncoder(baos))
    {
      encoder.writeObject(expr);
    }

    String s;
    try
    {
      s = baos.toString("UTF-8");
    } catch (UnsupportedEncodingException ex)
    {
      throw new RuntimeException("UTF-8 support required", ex);
    }
    
    return s;
  }

  public static ExprNodeDesc deserializeExprOld(String s)
  {
    byte[] bytes;
    try
    {
      bytes = s.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new RuntimeException("UTF-8 support required", ex);
    }
    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    try (XMLDecoder decoder = new XMLDecoder(bais, null, null))
    {
      return (ExprNodeDesc) decoder.readObject();
    }
  }

  /**
   * Check that the requested columns are allowed
   * @param usedVirtCols
   * @param allowedVirtCols
   * @throws HiveException 
   */
  private static void checkVirtualColumns(List<VirtualColumn> usedVirtCols,
                                   List<VirtualColumn> allowedVirtCols) throws HiveException
  {
    if(allowedVirtCols.isEmpty() && !usedVirtCols.isEmpty())
      throw new HiveException("Virtual columns not supported");
    for(VirtualColumn uvc : usedVirtCols)
    {
      if(!allowedVirtCols.contains(uvc))
        throw new HiveException("Virtual column " + uvc.getName() + " not supported");
    }
  }

  private static void checkQueryProperties(QueryProperties qp) throws HiveException
  {
    if(qp.hasClusterBy())
      throw new HiveException("Cluster By not allowed");
    if(qp.hasDistributeBy())
      throw new HiveException("Distribute By not allowed");
    if(qp.hasGroupBy())
      throw new HiveException("Group By not allowed");
    if(qp.hasSortBy())
      throw new HiveException("Sort By not allowed");
    if(qp.hasOrderBy())
      throw new HiveException("Order By not allowed");
    if(qp.hasJoin())
      throw new HiveException("Join not allowed");

    try
    {
      if(qp.hasWindowing())
        throw new HiveException("windowing not allowed");
    }
    catch(NoSuchMethodError e)
    {
      // hasWindowing not available in this Hive version
    }

    try
    {
      Method m = QueryProperties.class.getDeclaredMethod("hasFilterWithSubQuery");

      if((Boolean)m.invoke(qp))
        throw new HiveException("Subqueries not supported");
    }
    catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
    {
      // hasFilterWithSubQuery not available in this Hive version
    }
  }

  /**
   * Get the expression evaluator for the filter.
   * 
   * @param expr        filter from the queryplan
   * @return boolean evaluator for the filter
   * @throws HiveException
   */
  public static ExprNodeEvaluator<ExprNodeDesc> getExprEvaluator(ExprNodeDesc expr)
      throws HiveException
  {
    return ExprNodeEvaluatorFactory.get(expr);
  }

  /**
   * Apply the filter by constructing a HiveQl query that filters the partitions.
   * 
   * @param mTable metadata table
   * @param predicate HiveQL predicate to apply to the partitions
   * @return the residual row filter predicate, or null if none is needed
   * @throws HiveException
   */
  public static ExprNodeDesc applyFilter(HiveConf hConf,
                                         org.apache.hadoop.hive.ql.metadata.Table mTable,
                                         String[] referencedFields,
                                         String predicate,
                                         boolean disableVarSubst,
                                         List<VirtualColumn> allowedVirtCols,
                                         JobConf jConf,
                                         Collection<Partition> filteredPartitions) throws HiveException
  {
    setupSession(hConf);

    Driver driver = new Driver();
    driver.init();

    ExprNodeDesc residualP;
    try
    {
      residualP = applyFilter(driver, mTable, referencedFields, predicate, disableVarSubst,
                allowedVirtCols, jConf, filteredPartitions);
    }
    finally
    {
      driver.close();
      driver.destroy();
      try
      {
        // close the session started by setupSession, dropping its scratch directories
        SessionState.get().close();
      }
      catch(IOException e)
      {
        throw new HiveException(e);
      }
    }

    return residualP;
  }

  public static ExprNodeDesc applyFilter(Driver driver,
                                         org.apache.hadoop.hive.ql.metadata.Table mTable,
                                         String[] referencedFields,
                                         String predicate,
                                         boolean disableVarSubst,
                                         List<VirtualColumn> allowedVirtCols,
                                         JobConf jConf,
                                         Collection<Partition> filteredPartitions) throws HiveException
  {
    HiveConf hConf = SessionState.get().getConf();

    hConf.setVar(HiveConf.ConfVars.HIVEQUERYID, "dummyId");
    setHIVEOPTINDEXFILTER(hConf, mTable);

    boolean varSubstPreviouslyAllowed = true;
    if(disableVarSubst)
    {
       varSubstPreviouslyAllowed = hConf.getBoolVar(HiveConf.ConfVars.HIVEVARIABLESUBSTITUTE);

       if(varSubstPreviouslyAllowed)
       {
          hConf.setBoolVar(HiveConf.ConfVars.HIVEVARIABLESUBSTITUTE, false);
       }
    }

    // prefer "none" for fetch task conversion when this Hive version accepts it
    String val = "minimal";
    try
    {
      try
      {
        if (HiveConf.ConfVars.HIVEFETCHTASKCONVERSION.validate("none") == null)
          val = "none";
      }
      catch(NoSuchMethodError e)
      {
        val = "minimal";
      }
      hConf.setVar(HiveConf.ConfVars.HIVEFETCHTASKCONVERSION, val);
    }
    catch(NoSuchFieldError e)
    {
      // fetch task conversion not available in this Hive version
    }

    StringBuilder colCSV = new StringBuilder ();
    String COMMA = ",";

    if(null == referencedFields)      // all fields
    {
      String sep = "";
      for(FieldSchema fs : mTable.getTTable().getSd().getCols())
      {
        colCSV.append(sep).append(fs.getName());
        sep = COMMA;
      }
    }
    else
    {
      String sep = "";
      for(String fieldName : referencedFields)
      {
        colCSV.append(sep).append(fieldName);
        sep = COMMA;
      }
    }

    // build HiveQL string
    StringBuilder sql = new StringBuilder();
    sql.append("select ")
       .append(colCSV)
       .append(" from ")
       .append(mTable.getDbName())
       .append(".")
       .append(mTable.getTableName())
       .append(" where ")
       .append(predicate);

   try
   {
        // compile
    int compileRet = driver.compile(sql.toString());
    if (compileRet != 0) {
      throw new HiveException("Query did not compile successfully");
      }
   }
   catch (IncompatibleClassChangeError ex)
   {
     if ("Class com.google.common.collect.ImmutableSortedMap does not implement the requested interface java.util.NavigableMap".equals(ex.getMessage()))
     {
         throw new RuntimeException("To workaround the problem, set environment variable HADOOP_USER_CLASSPATH_FIRST to true and add Hadoop log4j jars to the HADOOP_CLASSPATH ahead of $HIVE_HOME/lib/*. See bug 28693982 in <product_home>/doc/README.txt for more information.", ex);
     } else {
       throw ex;
     }
   }

    QueryPlan qp = driver.getPlan();

    if (qp == null)
    {
      throw new HiveException("No Query plan was generated");
    }

    LOG.debug("QueryPlan: " + qp);
    checkQueryProperties(qp.getQueryProperties());

    Query q = qp.getQuery();
    LOG.debug("Query: " + q);
    List<Stage> ls = q.getStageList();
    LOG.debug("Query stage list: " + ls);
    if(null != ls && ls.size() > 1)
      throw new HiveException("Complex queries (e.g. subqueries) not allowed");

    // collect the partitions of the table read by the query
    addPartitions(qp, mTable.getTTable(), filteredPartitions);

    // get the plan
    ArrayList<Task<?>> rootTaskList = qp.getRootTasks();

    LOG.debug("RootTasks: " + rootTaskList);
    // Sanity check the root task list
    if(null == rootTaskList || rootTaskList.size() != 1)
      throw new HiveException("Single root task expected");
    final Task<?> rootTask = rootTaskList.get(0);
    Collection<?> topOps = rootTask.getTopOperators();
    LOG.debug("top operators: " + topOps);
    if(null == topOps || topOps.size() != 1)
      throw new HiveException("Single top operator expected");
    
    TableScanOperator tso = null;
    for (Object op : topOps)
    {
      if (op instanceof TableScanOperator)
        tso = (TableScanOperator) op;
      else
        throw new HiveException("TableScanOperator expected for top operator");
    }

    // check for use of virtual column
    List<VirtualColumn> usedVirtCols = getVirtualColumns(tso);
    checkVirtualColumns(usedVirtCols, allowedVirtCols);

    pushFilter(hConf, tso, jConf);

    // set the fields needed in the jobConf
    List<Integer> neededColIds = getNeededColumnIDs(tso);

    LOG.debug("Needed COLUMN IDs: " + neededColIds);
    List<String>  neededColNames;
    try
    {
      neededColNames = tso.getNeededColumns();
    }
    catch(NoSuchMethodError e)
    {
      LOG.debug(e);
      neededColNames = new ArrayList<String>(neededColIds.size());
      if(neededColIds.size() > 0)
      {
        List<FieldSchema> tableFields = mTable.getTTable().getSd().getCols();
        if(!(tableFields instanceof RandomAccess))
          tableFields = new ArrayList<FieldSchema>(tableFields);  // ArrayList to get RandomAccess
        for(int i : neededColIds)
        {
          neededColNames.add(tableFields.get(i).getName());
        }
      }
    }
    LOG.debug("Needed COLUMNs: " + neededColNames);

    StorageDescriptor tableSD = mTable.getTTable().getSd();
    pushProjections(jConf,
                    getFieldNames(tableSD),
                    getFieldTypes(tableSD),
                    neededColNames,
                    toStringList(neededColIds));

    // get predicate in the operator tree
    ArrayList<Node> children = tso.getChildren();
    LOG.debug("TableScanOperator children: " + children);
    if(null == children || children.size() > 1)
      throw new HiveException("Single child expected for operator");

    ExprNodeDesc residualPred;
    if(children.size() == 1)
    {
       Node n = children.get(0);
       LOG.debug("child: " + n + " " + n.getClass().getSimpleName());
      if(!(n instanceof FilterOperator))
      {
         LOG.debug("Assuming no row-by-row filter is necessary!");
         residualPred = null;
      }
      else
      {
         FilterOperator fop = (FilterOperator) n;
         residualPred = fop.getConf().getPredicate();
         LOG.debug("filter ExprNodeDesc: " + residualPred);
      }

      // check the type of a non-null residual predicate is boolean
      HiveUtils.checkType(residualPred, "boolean");

      // no row filter is needed when the predicate only uses partition columns
      if(null != residualPred && mTable.isPartitioned() && PartitionPruner.onlyContainsPartnCols(mTable, residualPred))
      {
         LOG.debug("filter onlyContainsPartnCols");
         residualPred = null;
      }
      // reset HIVEVARIABLESUBSTITUTE to its previous value
      if(disableVarSubst && varSubstPreviouslyAllowed)
          hConf.setBoolVar(HiveConf.ConfVars.HIVEVARIABLESUBSTITUTE, true);
      return residualPred;
    }

    throw new HiveException("Single child expected for operator");
  }

  /**
   * Determine whether the given Hive predicate matches the expected type
   *
   * @param expr         Hive predicate
   * @param expectedType type to check for
   * @throws HiveException
   */
  public static void checkType(ExprNodeDesc expr,
                               String expectedType) throws HiveException
  {
    if(null == expr)
      return;
    String type = expr.getTypeString();
    LOG.debug("residual predicate getTypeString: " + type);
    if(!expectedType.equals(type))
      throw new HiveException("Unexpected expression type: " + type + " instead of " + expectedType);
  }

  /**
   * Add the partitions from the QueryPlan inputs to the output collection
   */
  private static void addPartitions(QueryPlan qp,
                             org.apache.hadoop.hive.metastore.api.Table tTable,
                             Collection<Partition> output) throws HiveException
  {
    int size0 = output.size();
    HashSet<ReadEntity> inputs =qp.getInputs();
    String tDb = tTable.getDbName();
    String tName = tTable.getTableName();
    for(ReadEntity input : inputs)
    {
      if(input.getPartition() != null)
      {
        Partition p = input.getPartition().getTPartition();
        // Ensure we do not add Partitions from different Tables
        if(tDb.equals(p.getDbName()) && tName.equals(p.getTableName()))
        {
          output.add(p);
          LOG.debug("Adding " + p);
        }
        else
          throw new HiveException("Unexpected table: " + p.getDbName() + "."+ p.getTableName());

      }
      else if(input.getTable() != null)
      {
        Table t = input.getTable().getTTable();
        if(!tDb.equals(t.getDbName()) || !tName.equals(t.getTableName()))
          throw new HiveException("Unexpected table: " + t.getDbName() + "."+ t.getTableName());
      }
    }
    if (LOG.isDebugEnabled())
    {
      if(tTable.getPartitionKeysSize() > 0)
        LOG.debug("Added " + (output.size() - size0) + " partitions");
    }
  }

  /**
   * Use reflection to call whichever signature HiveInputFormat provides
   * <P>
   * public static void pushFilters(JobConf jobConf, TableScanOperator tableScan)<br>
   * static void pushFilters(JobConf jobConf, TableScanOperator tableScan, MapWork mapWork)<br>
   * @param jc
   * @param tso
   */
  private static void callHiveInputFormatPushFilters(JobConf jc, TableScanOperator tso)
  {
    try
    {
      Method m = HiveInputFormat.class.getDeclaredMethod("pushFilters", JobConf.class, TableScanOperator.class, MapWork.class);
      m.invoke(null, jc, tso, (MapWork)null);
    }
    catch ( NoSuchMethodException | IllegalAccessException | InvocationTargetException e ) 
    {                 // try the older version
      HiveInputFormat.pushFilters(jc, tso);
    }
  }

  private static void pushFilter(HiveConf hConf, TableScanOperator tso,  JobConf jc) throws HiveException
  {

    callHiveInputFormatPushFilters(jc, tso);

    LOG.debug("push down predicate: " + jc.get("hive.io.filter.text"));
  }

  /**
   * Get the IDs of the columns needed by the table scan operator
   */
  @SuppressWarnings("unchecked")
  private static List<Integer> getNeededColumnIDs(TableScanOperator tso) throws HiveException
  {
    try
    {
       Method m = TableScanOperator.class.getDeclaredMethod("getNeededColumnIDs");
       return (List<Integer>)m.invoke(tso);
    }
    catch ( NoSuchMethodException | IllegalAccessException | InvocationTargetException ex ) 
    {
      throw new HiveException(ex);
    }
  }

  /**
   * Get the Hive virtual columns from the table scan operator
   */
  private static List<VirtualColumn> getVirtualColumns(TableScanOperator tso) throws HiveException
  {
    TableScanDesc tsd;
    try
    {
       tsd = tso.getConf();
    }
    catch(NoSuchMethodError e)
      {
      try
      {
        Method m = TableScanOperator.class.getDeclaredMethod("getTableDesc");
        tsd = (TableScanDesc)m.invoke(tso);
        if (null == tsd ) 
              return Collections.emptyList();
      }
      catch ( NoSuchMethodException | IllegalAccessException | InvocationTargetException ex ) 
      {
        throw new HiveException(ex);
      }
    }
    return tsd.getVirtualCols();
  }

  private static void setHIVEOPTINDEXFILTER(HiveConf hConf, org.apache.hadoop.hive.ql.metadata.Table mTable)
  {
    // Only set when the storage handler does not handle predicates and the index filter is off
    if(!(mTable.getStorageHandler() instanceof HiveStoragePredicateHandler) &&
        !hConf.getBoolVar(HiveConf.ConfVars.HIVEOPTINDEXFILTER))
    {
      hConf.setBoolVar(HiveConf.ConfVars.HIVEOPTINDEXFILTER, true );
    }
  }
}
