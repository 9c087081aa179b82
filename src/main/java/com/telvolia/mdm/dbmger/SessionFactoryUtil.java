/*
 * Builds one Hibernate SessionFactory for the whole process from PostgreSQL credentials read out
 * of the ENSAAS_SERVICES environment variable, and hands it out through a lazily created
 * singleton. The private constructor works in a fixed order: it makes sure the g_apphub schema
 * exists, builds the factory with the entity classes and schema settings, then grants the
 * configured role rights on the tables and sequences that Hibernate's schema update has just
 * created. The factory sits in a static field, so getSessionFactory returns the same object
 * whichever instance is asked. closeSessionFactory clears both fields so the next getInstance
 * builds again.
 */
package com.telvolia.mdm.dbmger;

import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceDeployFileStatus;
import com.telvolia.mdm.dbmger.entity.DeviceExecStatus;
import com.telvolia.mdm.dbmger.entity.DeviceGroup;
import com.telvolia.mdm.dbmger.entity.DeviceInstallAppStatus;
import com.telvolia.mdm.dbmger.entity.DeviceUpgradeStatus;
import com.telvolia.mdm.dbmger.entity.EventMsg;
import com.telvolia.mdm.dbmger.entity.PluginsStatus;
import com.telvolia.mdm.dbmger.entity.SolutionApp;
import com.telvolia.mdm.dbmger.entity.SolutionAppStatus;
import com.telvolia.mdm.dbmger.entity.User;
import com.telvolia.mdm.dbmger.entity.Workorder;
import com.telvolia.mdm.dbmger.entity.WorkorderItem;
import com.telvolia.mdm.dbmger.entity.WorkorderStatus;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.json.JSONObject;

public class SessionFactoryUtil 
{
   /**
    * Volatile so a thread that skips the lock in getInstance sees a fully constructed instance;
    * the locked check itself tests the factory field below.
    */
   private static volatile SessionFactoryUtil m_UtilInstance = null; 
    /**
     * Set only by the constructor and cleared by closeSessionFactory; stays null when the build
     * inside the constructor throws, which makes getInstance try again.
     */
    private static SessionFactory m_SessionFactory = null;   
    public final String CONFIG_FILE = "hibernate2.cfg.xml";
    /**
     * Any failure after the credentials are parsed is printed and swallowed, leaving the factory
     * null rather than throwing.
     */
    private SessionFactoryUtil()
    {               
      String ServiceInstName = "postgresql";
      // Parsing happens before the try block, so a missing or malformed variable makes the
      // constructor throw out to the caller of getInstance.
      JSONObject ensaasServices = new JSONObject(System.getenv("ENSAAS_SERVICES"));
      // Every value is taken from the credentials object of the first entry in the postgresql
      // array; later entries are ignored.
      String PostgreSQLURI = ensaasServices.getJSONArray(ServiceInstName).getJSONObject(0).getJSONObject("credentials").getString("uri");
      String PostgreSQLDatabase = ensaasServices.getJSONArray(ServiceInstName).getJSONObject(0).getJSONObject("credentials").getString("database");
      String PostgreSQLHost = ensaasServices.getJSONArray(ServiceInstName).getJSONObject(0).getJSONObject("credentials").getString("host");
      int PostgreSQLPort = ensaasServices.getJSONArray(ServiceInstName).getJSONObject(0).getJSONObject("credentials").getInt("port");
      String PostgreSQLUser = ensaasServices.getJSONArray(ServiceInstName).getJSONObject(0).getJSONObject("credentials").getString("username");
      String PostgreSQLPassword = ensaasServices.getJSONArray(ServiceInstName).getJSONObject(0).getJSONObject("credentials").getString("password");      
      String JdbcPostgresURI =  "jdbc:postgresql://"+PostgreSQLHost+":"+PostgreSQLPort+"/"+PostgreSQLDatabase;
      System.out.println("url: " + JdbcPostgresURI);
      System.out.println("username: " + PostgreSQLUser);
      try 
      {
          // The schema must exist before the factory is built, because default_schema points every
          // table at g_apphub and the hbm2ddl update step creates missing tables there.
          createSchema(JdbcPostgresURI,PostgreSQLUser,PostgreSQLPassword,PostgreSQLDatabase);
          // hbm2ddl.auto=update adds missing tables and columns for the listed entities at build
          // time without dropping existing ones; an entity class not added here gets no table and
          // cannot be queried through this factory.
          Configuration conf = new Configuration().addAnnotatedClass(User.class)
                                                   .addAnnotatedClass(ClientDevice.class )
                                                   .addAnnotatedClass(DeviceInstallAppStatus.class)
                                                   .addAnnotatedClass(DeviceGroup.class)
                                                   .addAnnotatedClass(DeviceUpgradeStatus.class)
                                                   .addAnnotatedClass(DeviceExecStatus.class)
                                                   .addAnnotatedClass(Workorder.class)
                                                   .addAnnotatedClass(WorkorderItem.class)
                                                   .addAnnotatedClass(WorkorderStatus.class)
                                                   .addAnnotatedClass(DeviceDeployFileStatus.class)
                                                   .addAnnotatedClass(EventMsg.class)
                                                   .addAnnotatedClass(SolutionApp.class)
                                                   .addAnnotatedClass(SolutionAppStatus.class)
                                                   .addAnnotatedClass(PluginsStatus.class)
                                                   .setProperty("hibernate.bytecode.use_reflection_optimizer", "false")
                                                   .setProperty("hibernate.connection.driver_class", "org.postgresql.Driver")
                                                   .setProperty("hibernate.connection.url", JdbcPostgresURI)
                                                   .setProperty("hibernate.connection.username", PostgreSQLUser)
                                                   .setProperty("hibernate.connection.password", PostgreSQLPassword)
                                                   .setProperty("hibernate.connection.release_mode", "after_transaction")
                                                   .setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQLDialect")
                                                   .setProperty("hibernate.jdbc.batch_size", "30")
                                                   .setProperty("hibernate.jdbc.fetch_size", "50")
                                                   .setProperty("hibernate.show_sql", "true")  
                                                   .setProperty("hibernate.default_schema","g_apphub")
                                                   .setProperty("hibernate.hbm2ddl.auto","update")             
                                                   .setProperty("hibernate.search.autoregister_listeners","false")    
                                                   .setProperty("hibernate.validator.apply_to_ddl","false")                                                                                        
                                                   .setProperty("hibernate.id.new_generator_mappings","false");                                                                          
                                                                                                           
           m_SessionFactory = conf.buildSessionFactory();  //confirm and init tables
           // Runs after the build so the GRANT on all tables in the schema covers the tables the
           // update step just created.
           initPostgresPerms(JdbcPostgresURI,PostgreSQLUser,PostgreSQLPassword,PostgreSQLDatabase);        
      } 
      catch (Exception e) 
      {
          e.printStackTrace();
      }                                     
    }  
    
  
    /**
     * Sends both statements as one string in a single execute call, for psqlDb appdb ending in
     * OWNER TO "appdb". Errors, including the NullPointerException from a null connection returned
     * by getConn, are printed and ignored, so the constructor still goes on to build the factory.
     */
    private void createSchema(String url,String username,String password,String psqlDb)
    {
        try 
        {
            Connection conn = getConn(url, username, password);
            Statement stmt = conn.createStatement(); 
            // Double quotes keep the database name's case and allow characters that an unquoted
            // SQL identifier would reject.
            String database = "\"" + psqlDb + "\"";
            String schemaName = "g_apphub";   
            String sql
                    = String.format("create schema if not exists %s;"
                            + "ALTER SCHEMA %s OWNER TO %s;", 
                            schemaName, schemaName, database);                       
             System.out.print("createSchema:" + sql);
            stmt.execute(sql);
            stmt.close();
            conn.close();            
        }
        catch (Exception e) 
        {
            System.out.println(e.getMessage());
        }       
    }
    
    /**
     * Returns null instead of throwing when the driver class is missing or the connection fails;
     * callers then hit a NullPointerException on createStatement, which their own catch blocks
     * absorb.
     */
    private Connection getConn(String url,String username,String password)
    {
        String driver =  "org.postgresql.Driver"; 
        Connection conn = null;
        try
        {
            Class.forName(driver);
            conn = DriverManager.
                   getConnection(url, username, password);                    
        }
        catch (ClassNotFoundException e) 
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }    
        catch (SQLException e) 
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return conn;
    }
    
    /**
     * Repeats the schema creation and ownership so they also hold when createSchema failed. It
     * then grants the role all rights on every existing table and sequence in g_apphub, and
     * creates g_apphub.hibernate_sequence if it is missing, owned by the same role.
     */
    private void initPostgresPerms(String url,String username,String password,String psqlDb)
    {
        try 
        {
            Connection conn = getConn(url, username, password);
            Statement stmt = conn.createStatement(); 
            String schemaName = "g_apphub";                 
            String sequence = "g_apphub.hibernate_sequence";
            String database = "\"" + psqlDb + "\"";
            String sql
                = String.format("create schema if not exists %s;"
                  + "ALTER SCHEMA %s OWNER TO %s;"
                  + "GRANT ALL ON ALL TABLES IN SCHEMA %s TO %s;"
                  + "GRANT ALL ON ALL SEQUENCES IN SCHEMA %s TO %s;"
                  + "CREATE SEQUENCE IF NOT EXISTS %s INCREMENT 1 MINVALUE 1 MAXVALUE 9223372036854775807 START 1 CACHE 1;"
                  + "ALTER SEQUENCE %s OWNER to %s;", 
                  schemaName,schemaName,database,
                  schemaName,database,
                  schemaName,database,
                  sequence, sequence, database);
            System.out.print("initPostgresPerms" + sql);
            stmt.execute(sql);
            stmt.close();
            conn.close();            
        }
        catch (Exception e) 
        {
            System.out.println(e.getMessage());
        }       
    }
    
    
    /**
     * Every caller that finds no instance, or one whose factory is null, constructs it again, so
     * a failed build is attempted again on a later call.
     */
    public static SessionFactoryUtil getInstance()
    {                    
       // The outer test avoids the lock once both fields are set. The inner test reads only the
       // factory, so a thread that waited on the lock while another built it returns that instance
       // instead of building a second one.
       if(m_UtilInstance == null || m_SessionFactory == null)
       {
           synchronized(SessionFactoryUtil.class)
           { 
               if(m_SessionFactory == null)
               {
                    m_UtilInstance = new SessionFactoryUtil(); 
               }
           }
       }        
       return m_UtilInstance;
    }
    
    /**
     * Returns the shared static factory, which is null after a failed build or after
     * closeSessionFactory; callers that open sessions on it then fail.
     */
    public SessionFactory getSessionFactory()
    {
       return m_SessionFactory;
    }
    /**
     * Does nothing when no factory is open; otherwise closes it and clears both fields so the next
     * getInstance builds a fresh factory and runs the schema steps again.
     */
    public static void closeSessionFactory()
    {
       if(m_SessionFactory != null)
       {
          m_SessionFactory.close();
          m_SessionFactory = null;
          m_UtilInstance = null;
       }  
    }  
}
