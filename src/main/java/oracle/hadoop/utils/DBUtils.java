package oracle.hadoop.utils;

import java.io.Console;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.xml.bind.DatatypeConverter;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;
import oracle.sql.CharacterSet;

/**
 * Database utilities. 
 */
public final class DBUtils
{
  /** Oracle Net Environment Variables */
  public static final String ORANET_TNS_ADMIN    = "oracle.net.tns_admin";
  public static final String ORANET_WALLET_LOC = "oracle.net.wallet_location";
  /** Thin Connection Driver */
  public static final String THIN_CONN_DRIVER  = "thin";

  /**
   * A pattern matching a single quoted SQL identifier, such as
   * "reserved#@table-name".
   */
  public static final String QUOTED_ID = "\"[^\"\0]+\"";
  
  public static final String NONQUOTED_ID = 
                    "[a-zA-Z][\\w$#&&[^\"\0]]*";
  public static final String DELIMITED_IDENTIFER_PATTERN_STRING =
                            "(" + QUOTED_ID + "|" + NONQUOTED_ID + ")"; 
  public static final Pattern DELIMITED_IDENTIFIER_PATTERN =
    Pattern.compile(DELIMITED_IDENTIFER_PATTERN_STRING);

  /** Required prefix of Oracle JDBC connection URLs */
  static final String JDBC = "jdbc:oracle:";
  
  
  /**
   * Given an Oracle database character set id, <i><b>not</b></i> the 3-letter
   * name, e.g., "AR8ISO8859P6", this method returns a CharacterSet instance
   * representing that encoding.  Character set ids can be obtained from the function 
   * OCICharsetToID in the OCI character set API (see ocicharset.h); from the CSID 
   * column in GV$NLS_PARAMETERS, or from the OCIAttrSet for
   * the environment or connection handle.
   * <p>If the character set id is unrecognized, this method throws 
   * <code>IllegalArgumentException</code>. 
   * @param charsetid character set id, as defined in the CSID column of 
   *   GV$NLS_PARAMETERS.
   * @return a CharacterSet instance representing the given character set id
   */
  public static CharacterSet makeCharacterSet(int charsetid)
  {
    final CharacterSet charset = CharacterSet.make(charsetid);
    if ( charset.isUnknown() )
      throw new IllegalArgumentException("unknown character set");
    return charset;
  }

  /**
   * Sets the default time zone and the session time zone of a connection.
   * A leading "GMT" is stripped from offset style time zone ids before the
   * session time zone is set.
   * 
   * @param conn a valid <code>Connection</code> instance.
   * @param TZ   a valid <code>TimeZone</code> instance. The allowed set of
   *             values is a subset of the time zone names supported by 
   *             Oracle.
   * @see java.util.TimeZone  
   * @throws IllegalArgumentException if either the connection or timezone are null
   * @throws SQLException on Oracle connection errors.
   */
  public static void alterSessionTimezone(final Connection conn,
                                          final TimeZone   TZ)
    throws SQLException
  {
    if ( conn == null || TZ == null )
      throw new IllegalArgumentException("null connection or timezone");
    try {
      ((OracleConnection)conn).setDefaultTimeZone(TZ);
      String tzStr = TZ.getID().trim();
      
      if ( tzStr.startsWith("GMT") && tzStr.length() > 3 )
        tzStr = tzStr.substring(3);
      
      ((OracleConnection)conn).setSessionTimeZone(tzStr);
    }
    catch (SQLException se ) {
      String msg = "Could not set session time zone: " + TZ.getID();
      throw new SQLException(msg, se);
    }
  }

  /**
   * splits a, possibly fully qualified, table name into its constituent parts.
   * Only use this method when the fully qualified table name is conveyed as a 
   * string.
   * @param tableName a possibly fully qualified table name.
   * @return a 2 element array containing the owner (a.k.a. schema) 
   *    and table name; the owner is <code>null</code> if not given.
   * @throws ParseException if tableName is not a valid SQL table name.
   */
  public static String[] splitTableName(final String tableName)
            throws ParseException
  {
    final String[] names = new String[2];
    final List<String> values = 
                         parseSQLIdentifiers(tableName, '.');
    if ( values == null )
      throw new IllegalArgumentException("table name is null or empty");
   
    final int cnt = values.size();
    if ( cnt > 2 )
      throw new ParseException("invalid table name", 0);
   
    names[1]= values.get(cnt-1);
    if ( cnt == 2 )
      names[0]= values.get(0);
    
    return names;
  }

  /**
   * Parses a string in the form of SQL identifier 1 + delimiter + SQL
   * identifier 2 + delimiter ... + SQL identifier n into its constituent 
   * parts.  This method is used to parse SQL schema, table, column, and 
   * view names where the string itself is supplied as metadata.
   * <p>
   * Quoted identifiers may contain any character except the \" character and
   * ascii NUL.  Non quoted identifiers must start with a letter, followed by
   * word characters, $ or #.  Identifiers are returned as they appear in the
   * input, including any quotes.
   * </p>
   * @param input the identifiers to evaluate
   * @param delimiter the identifier separator used to separate one 
   *   identifier from another; Oracle schemas use dots, while table 
   *   columns use a comma to separate column names.
   * @return a string list containing the identifier elements, or 
   *   <code>null</code> if the input is null or empty.
   * @throws ParseException a parsing error has occurred (for example, 
   *  the quote character is missing).
   */
  public static List<String> parseSQLIdentifiers(final String   input, 
                                                 final char delimiter)
            throws ParseException                                     
  {
    final String ERRMSG = "Invalid SQL name: ";
    if ( input== null )
      return null;
    final int len = input.length();
    
    if ( len == 0 )
      return null;

    final Matcher m = DELIMITED_IDENTIFIER_PATTERN.matcher(input);
    
    final List<String> ids = new ArrayList<>();
    int start = 0;
    while ( m.find(start) ) {
      if ( m.start() != start )
        throw new ParseException(ERRMSG + input, m.start());
      ids.add(m.group(1));
      final int end = m.end();
      
      if ( end == len )
        return ids;
      if ( input.charAt(end) != delimiter )
        throw new ParseException(ERRMSG + input, end);
      
      start = end+1;
    }
    // no identifier found where one was expected, e.g. after a trailing delimiter
    throw new ParseException(ERRMSG + input, start);
  }

  /**
   * Strip the SQL name (schema, table, column, and so on) of quotes, if the 
   * name is quoted, or convert it to upper case, per Oracle SQL name 
   * conventions.
   * @param name an Oracle identifier
   * @return the identifier, normalized 
   */
  public static String normalizeSQLName(final String name)
  {
    if ( MiscUtils.isQuoted(name, '"') ) {
      return name.substring(1, name.length() - 1);
    }

    return (name != null) ? name.toUpperCase() : name;
  }
  /**
   * Database connection builder.
   */
  public static abstract class ConnectionBuilder
  {
    /**
     * Connection username, to be used if a wallet is not specified
     * @return the username or <code>null</code> if not specified
     */
    protected abstract String  getUser();
    /**
     * Connection password, to be used if a wallet is not specified
     * @return the password or <code>null</code> if not specified
     */
    protected abstract String getPassword();
    /**
     * Connection URL
     * @return the url or <code>null</code> if not specified 
     */
    protected abstract String getUrl();
    /**
     * Connection TNS entry, used if no connection URL is specified.
     * @return tns entry or <code>null</code> if not specified.
     */
    protected abstract String getTNSEntry();
    /**
     * Wallet TNS directory.
     * @return wallet directory or <code>null</code> if not specified.
     */
    protected abstract String getTNSAdmin();
    /**
     * Wallet location.
     * @return the wallet directory or <code>null</code> if not specified.
     */
    protected abstract String getWalletLocation();
    
    /**
     * Prompts for a password on the system console.
     * @return the password.
     * @throws IllegalStateException if no system console is available.
     */
    protected String getConsolePassword()
    {
      final Console cons = System.console();
      if ( cons == null ) {
        throw new IllegalStateException("cannot prompt for database password, System console is null");
      }
      return new String(cons.readPassword("[%s]",
                                          "Enter Database Password:"));
    }
    
    /**
     * Gets a database connection without additional connection properties.
     * @return an accessible database connection.
     * @throws SQLException if unable to access the data source or to retrieve
     *  a connection.
     * @see #getConnection(Properties)
     */
    public Connection getConnection() throws SQLException
    {
      return getConnection(null);
    }

    /**
     * Gets a database connection based on the values returned from the 
     * getUser, getPassword, getURL, getTNSAdmin, getTNSEntry, and the
     * getWalletLocation methods. If a wallet location is specified, it is 
     * used for authentication; otherwise the user name and password are 
     * used. If the getUrl method returns a null or empty string, the 
     * getTNSEntry method determines the database connection information.
     * The returned connection has auto commit turned off.
     * @param props a <code>Properties</code> instance containing connection
     *  properties to be passed to the JDBC driver.
     * @return an accessible database connection.
     * @throws SQLException if unable to access the data source or to retrieve
     *  a connection.
     */
    public Connection getConnection(Properties props) throws SQLException
    {
      final Properties conn_props = (props == null)?new Properties():props;
      final String tnsAdmin       = getTNSAdmin();
      
      if ( !MiscUtils.isNullOrEmpty(tnsAdmin) )
        System.setProperty(ORANET_TNS_ADMIN, tnsAdmin);
      
      final String walletLocation = getWalletLocation();
      if ( !MiscUtils.isNullOrEmpty(walletLocation) ) {
        conn_props.setProperty(ORANET_WALLET_LOC, walletLocation);
      }
      else {
        final String username = getUser();
        if ( MiscUtils.isNullOrEmpty(username) )
          throw new IllegalArgumentException("no connection user specified");
        conn_props.setProperty("user", username);
        final String password = getPassword();
        if ( null != password )
          conn_props.setProperty("password", password);
      }
      
      final OracleDataSource ods = new OracleDataSource();
      ods.setDriverType(THIN_CONN_DRIVER);
      
      final String connUrl = getUrl();
      if (!MiscUtils.isNullOrEmpty(connUrl)) {
        if ( !connUrl.startsWith(JDBC) ) {
          final String errMsg = "connection url must start with a driver prefix such as jdbc:oracle:thin:";
          throw new IllegalArgumentException(errMsg);
        }
        ods.setURL(connUrl);
      }
      else {
        final String tnsEntry = getTNSEntry();
        if ( MiscUtils.isNullOrEmpty(tnsEntry) )
          throw new IllegalArgumentException
            ("either connection url or TNS entry must be specified.");
        ods.setTNSEntryName(tnsEntry);
      }
      
      ods.setConnectionProperties(conn_props);
      final Connection conn = ods.getConnection();
      conn.setAutoCommit(false);
      
      return conn;
    }
  }// ConnectionBuilder

  /**
   * Defines the methods bindings needed to get the necessary connection 
   * parameters when running inside and outside the Hadoop cluster.
   */
  public static abstract class HadoopConnectionBuilder extends ConnectionBuilder
  {
    private final boolean isCluster;
    
    // Methods that must be overriden to track dependencies between client and server

    /**
     * TNS admin directory when outside the cluster, in the client JVM.
     * @return the admin direction when on the client JVM or <code>null</code>.
     */
    protected abstract String getClientTNSAdmin();
    
    /**
     * The Oracle wallet directory, when outside the cluster, in the client JVM.
     * @return the wallet directory when on the client JVM or <code>null</code>.
     */
    protected abstract String getClientWalletLocation();
    
    /**
     * TNS admin directory when inside the cluster, in the Hadoop JVM.
     * @return the admin direction when on the Hadoop JVM or <code>null</code>.
     */
    protected abstract String getClusterTNSAdmin();
    
    /**
     * The Oracle wallet directory when inside the cluster, in the Hadoop JVM.
     * @return a wallet directory when on the Hadoop JVM or <code>null</code>
     */
    protected abstract String getClusterWalletLocation();
    
    // Methods used to describe the interface that moves between cluster and process
    @Override
    protected String getTNSAdmin() {
      return isCluster?getClusterTNSAdmin():getClientTNSAdmin();
    }
    @Override
    protected String getWalletLocation() {
      return isCluster?getClusterWalletLocation():getClientWalletLocation();
    }
    
    /**
     * Constructs an instance of <code>HadoopConnectionBuilder</code>.
     * @param isCluster true indicates that the JVM is inside the Hadoop
     *  cluster. False indicates that it is a client JVM. 
     */
    public HadoopConnectionBuilder(final boolean isCluster)
    {
      this.isCluster = isCluster;
    }
  }// HadoopConnectionBuilder
  
  /**
   * The wrapper encrypts and decrypts Strings. One way to use the wrapper 
   * is to do all encrypts with one instance and to do all decrypts with 
   * another instance. The instances are created from the same passPhrase and
   * salt.
   * <p>Instances of this class are not thread safe.</p>
   */
  public static final class Wrapper 
  {
    /**
     * The number of iterations used when deriving the key
     */
    private static final int ITERATION_COUNT = 2000;
    
    private Cipher              m_encoder;
    private Cipher              m_decoder;
    private AlgorithmParameterSpec m_paramSpec;
    private SecretKey           m_key;
    private CharsetEncoder      m_charEnc;
    private CharsetDecoder      m_charDec;
     
    /**
     *  Gets a random UUID string from the system.
     *  
     * @return a random UUID String 
     */
    private static String getRandomUUID() 
    {
      return UUID.randomUUID().toString();
    }
    
    /**
     * Factory method for Wrappers that generates random keys on your behalf 
     * 
     * @throws RuntimeException if the wrapper cannot be generated.
     * @return A properly configured instance.
     */
    public static Wrapper newInstance()
    {
      try {
        return newInstance(getRandomUUID(),
                           getRandomUUID().substring(4, 12).getBytes
                           (StandardCharsets.UTF_8));
      }
      catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
        throw new RuntimeException("Problem constructing wrapper", e);
      }
    }
    
    /**
     * Factory method for the wrapper.
     * @param  key the pass phrase used to create the wrapper.
     * @param  salt a key seed 
     * @throws InvalidKeySpecException if the key cannot be generated.
     * @throws NoSuchAlgorithmException if the key algorithm is not available.
     * @return a fully configured wrapper.
     */
    public static Wrapper newInstance(final String key,
                                      final byte[] salt) 
      throws InvalidKeySpecException, 
             NoSuchAlgorithmException {
      if( null == key || null == salt )
        throw new IllegalArgumentException("null arguments");
      
      return new Wrapper(key, salt);
    }
      
    /**
     * Constructor for the wrapper.
     */
    private Wrapper(final String passPhrase,
                    final byte[] salt) 
        throws InvalidKeySpecException, 
               NoSuchAlgorithmException 
    {
      final KeySpec keySpec = 
        new PBEKeySpec(passPhrase.toCharArray(), salt, ITERATION_COUNT);
      m_key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
      m_paramSpec = new PBEParameterSpec(salt, ITERATION_COUNT); 
    }

    /**
     * Encrypt the characters and return the base64 encoded encrypted string.  
     * 
     * @param raw The raw password to be encrypted.
     * @return the base64 encoded encrypted string.
     * @throws IllegalArgumentException if raw is null or empty.
     * @throws InvalidKeyException 
     * @throws InvalidAlgorithmParameterException 
     * @throws NoSuchAlgorithmException 
     * @throws NoSuchPaddingException 
     * @throws CharacterCodingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public String encrypt(char[] raw) 
        throws InvalidKeyException, 
               InvalidAlgorithmParameterException, 
               NoSuchAlgorithmException,
               NoSuchPaddingException,
               CharacterCodingException,
               IllegalBlockSizeException,
               BadPaddingException 
    {
      if ( null == raw || raw.length == 0 )
        throw new IllegalArgumentException("null input value");
      byte[] enc = null;
      
      if (m_encoder == null) {
        m_encoder = Cipher.getInstance(m_key.getAlgorithm());
        m_encoder.init(Cipher.ENCRYPT_MODE, m_key, m_paramSpec);
      }
      
      if (m_charEnc == null)
        m_charEnc =  StandardCharsets.UTF_8.newEncoder();
      
      final ByteBuffer bb = m_charEnc.encode(CharBuffer.wrap(raw));
      final byte[]  utf8 = new byte[bb.limit()];
      bb.get(utf8);
      /*
       * To pass passwords we're using byte arrays not character
       * arrays for conversion.
       */
      enc = m_encoder.doFinal(utf8);
      
      return DatatypeConverter.printBase64Binary(enc);
    }
    
    /**
     * Decrypts a base64 encoded encrypted string into an array of characters.
     * 
     * @param str The encrypted password represented as a base64 string.
     * @return the decrypted characters.
     * @throws IllegalArgumentException if str is null or empty.
     */
    public char[] decrypt(final String str) 
        throws NoSuchAlgorithmException, 
               NoSuchPaddingException, 
               InvalidKeyException, 
               InvalidAlgorithmParameterException,
               IllegalBlockSizeException, 
               BadPaddingException, 
               CharacterCodingException 
    {
      if ( MiscUtils.isNullOrEmpty(str) )
        throw new IllegalArgumentException("null input string");
      
      if (m_decoder == null) {
        m_decoder = Cipher.getInstance(m_key.getAlgorithm());
        m_decoder.init(Cipher.DECRYPT_MODE, m_key, m_paramSpec);
      }
      
      final byte[] dec = DatatypeConverter.parseBase64Binary(str);
      final byte[] utf8 = m_decoder.doFinal(dec); // this is sensitive data

      if ( m_charDec == null )
        m_charDec = StandardCharsets.UTF_8.newDecoder();
      final CharBuffer charbuf = m_charDec.decode(ByteBuffer.wrap(utf8));
      final char[] ca = new char[charbuf.limit()];
      charbuf.get(ca);
      return ca;
    }
  }
 /**
  * Checks to see if a table for a given schema and table name exists.
  * @param conn a database connection
  * @param schema a schema
  * @param table a table name
  * @return true if the table exists, false otherwise
  * @throws SQLException thrown when a database error occurs.
  */
  public static boolean checkTableName(final Connection conn, 
                                       final String     schema,
                                       final String     table)
           throws SQLException                       
  {
    final String query = "SELECT COUNT(TABLE_NAME) FROM SYS.ALL_TABLES " + 
                         "WHERE OWNER=? AND TABLE_NAME=?"; 
    try ( final PreparedStatement pstmt = conn.prepareStatement(query); ) {
      pstmt.setString(1, schema);
      pstmt.setString(2, table);
      final ResultSet rset = pstmt.executeQuery();
      
      if (!rset.next())
          return false;   
      final int tableCount = rset.getInt(1);
      if (tableCount != 1) 
          return false;  
    }
    return true;
  }

  /**
   * Checks that all the given columns are defined for the table in the 
   * database. If no columns are given, only the existence of the table is 
   * checked.
   * @param conn a JDBC connection instance
   * @param schema a schema name
   * @param table a table or view name
   * @param columns a list of columns to be verified. The column names must be 
   *   fully normalized.
   * @return true if all columns are defined (or, with no columns, if the 
   *   table exists), false otherwise.
   * @throws SQLException thrown when a database error occurs.
   */
  public static boolean checkTableColumns(final Connection conn, 
                                          final String     schema,
                                          final String     table,
                                          final List<String> columns)
                        throws SQLException                    
  {
    if ( columns == null || columns.size() == 0 )
      return checkTableName(conn, schema, table);
    
    final int columnCount = columns.size();
    final StringBuilder queryBuilder = 
      new StringBuilder(150 + 3*columnCount);
    queryBuilder.append("SELECT COUNT(DISTINCT(COLUMN_NAME)) FROM ");
    queryBuilder.append("SYS.ALL_TAB_COLUMNS WHERE OWNER=? and TABLE_NAME=? ");
    queryBuilder.append("AND COLUMN_NAME = ANY(");
    for ( int i = 0 ; i < columnCount; ++i ) {
      if ( i != 0 )
        queryBuilder.append(", ");
      queryBuilder.append("?");
    }
    queryBuilder.append(")");
    final String query= queryBuilder.toString();
    
    try ( final PreparedStatement pstmt = conn.prepareStatement(query);  ) {
      int index = 1;
      pstmt.setString(index++, schema);
      pstmt.setString(index++, table);
      for ( final String colm : columns ) {
        pstmt.setString(index++, colm);
      }
      final ResultSet rset = pstmt.executeQuery();
      return rset.next() && columnCount == rset.getInt(1);
    }
  }
  
  /**
   * Tests whether a JDBC connection to the database can be established,
   * either with a user name (prompting for the password) or with an Oracle
   * wallet.
   * @param args DB_URL [DB_USER]
   */
  public static void main(String[] args)  {
    if ( args.length < 1 || args.length > 2 ) {
      System.out.println("Usage: <dbURL> [<dbUser>]\n\n");
      System.out.println("  When using Oracle Wallet, set Java properties oracle.net.wallet_location and oracle.net.tns_admin\n");
      System.out.println("  e.g. Using Oracle Wallet set Java properties for tns_admin directory\n       and Oracle Wallet directory with TNS name MyDB\n");
      System.out.println("  java -Doracle.net.tns_admin=<tns_admin> -Doracle.net.wallet_location=<wallet_dir> -cp \"./jlib/*\" oracle.hadoop.utils.DBUtils jdbc:oracle:thin:@MyDB\n");
      System.out.println("  e.g. Providing <dbURL> and <dbUser> where the database is running\n       locally on port 1521, with service name MyOracleDatabaseService.\n       (with password prompting for user \"scott\")\n");
      System.out.println("  java -cp \"./jlib/*\" oracle.hadoop.utils.DBUtils  \"jdbc:oracle:thin:@//localhost:1521/MyOracleDatabaseService\"  scott \n");
      System.exit(1);
    }   
      
    String URL = args[0];
    String user = null;
    
    if (args.length == 2) {
      user = args[1];
    }
    
    ConnectionBuilder connBuilder = 
      new ConnectionBuilder() {
        String m_dbUser;
        String m_dbURL;
        String m_walletLocation;
        String m_tnsAdmin;
       
        public ConnectionBuilder oneConnection(String dbUser, String dbURL) {
          m_dbURL = dbURL;
          m_dbUser = dbUser;
          
          if (m_dbUser == null) {
            m_walletLocation = System.getProperty(ORANET_WALLET_LOC);
            m_tnsAdmin = System.getProperty(ORANET_TNS_ADMIN);
            if (m_walletLocation != null) {
              System.out.println("Using Oracle Wallet location = " + m_walletLocation);
            }
            else {
              System.err.println("Java property oracle.net.wallet_location must be set for Oracle Wallet usage");
              System.exit(1);
            }
            if (m_tnsAdmin != null) {
              System.out.println("Using tns admin = " + m_tnsAdmin);
            }
            else {
              System.err.println("Java property oracle.net.tns_admin must be set for Oracle Wallet usage");
              System.exit(1);
            }
          }
          
          return this;
        }
        
        @Override
        protected String getUser() {
          return normalizeSQLName(m_dbUser);
        }
        
        @Override
        protected String getPassword() {
          return getConsolePassword();
        }
        
        @Override
        protected String getUrl() {
          return m_dbURL;
        }
        
        @Override
        protected String getTNSEntry() {
          return null;
        }
        
        @Override
        protected String getTNSAdmin() {
          return m_tnsAdmin;
        }
        
        @Override
        protected String getWalletLocation() {
          return m_walletLocation;
        }
      }.oneConnection(user, URL);
    
    try {
      connBuilder.getConnection(new Properties());
    }
    catch ( SQLException e ) {
      System.out.println("JDBC connection failed.");
      System.err.println(e.getMessage());
      System.exit(1);
    }

    System.out.println("JDBC connection succeeded.");
    System.exit(0);
  }
}
