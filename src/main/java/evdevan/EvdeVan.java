/*
 * Starts the application and dispatches every module call. main prepares the temp directory, log,
 * config and connection pool, registers the modules by name, applies a pending table update, opens
 * the web server and starts a timer that calls refresh_modules every five seconds. callFunction,
 * reached from the web server and the timer, runs calls one at a time behind a lock, sets
 * current_session from the session_id parameter, and invokes by reflection the named method of the
 * module with the request's parameter map. The remaining methods are such targets, sharing the
 * sessions map, the console output list and the translation maps kept in step with www/trads.js.
 */
package evdevan;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvdeVan implements Module
{
    static Timer timer;
    public static String app_dir,temp_dir;                                        // path for temp files, etc.
    static Map<String,Module> modules=new HashMap<>();              // modules of the application
    static final String version="1.0.1";
    private static Lock lock=new ReentrantLock();
    /**
     * Cleared by callFunction before any function other than state, which reads it back by index.
     */
    public static List<String> output=Collections.synchronizedList(new ArrayList<>());           // console output, written by a command's two streams
    /**
     * Millisecond time of the last clear; state compares it with the client's copy to detect a
     * reset.
     */
    public static long output_time;                                 // time of console reset
    /**
     * Keyed by session id; filled by login and pruned by ping and refresh_modules.
     */
    static Map<String,Session> sessions=new HashMap<>();            // all open sessions (one per user)
    /**
     * Set by callFunction before each call and read by hasRole, so it belongs to the call that
     * holds the lock.
     */
    static Session current_session=null;
    static Map<String, String> html_trads=new HashMap<>(); // translations
    static Map<String, String> js_trads=new HashMap<>();  // translations from javascript code
    static long trad_last_modified=0;
    /**
     * New on each start; callFunction grants a superadmin session to this id alone when it is not
     * in sessions.
     */
    static final String timer_session_id=java.util.UUID.randomUUID().toString();  // superadmin session of the timer, not given over HTTP
    
    public static void main(String[] args)
    {
        // Backslashes become slashes so that joining with "/" gives usable paths on Windows too.
        app_dir=Paths.get("").toAbsolutePath().toString().replace('\\','/')+"/"; // source files
        temp_dir=app_dir+"temp/";                    // temp directory
        new File(temp_dir).mkdirs();                 // create temp directory if does not exist
        Utils.clearDir(temp_dir);                           // clear the temp directory
        Utils.initLog();
        System.out.println("app_dir="+app_dir);
        Config.load();
        ConnectionPool.open(Config.instance.connexion_string);           // open pool connection
        modules.put("inventory", new Inventory());
        modules.put("reviewlite", new ReviewLite());
        modules.put("audit", new Audit());
        modules.put("admin", new Admin());
        modules.put("system", new EvdeVan());
        // A prev_create_tables.sql file marks a pending table check: tables are updated only if it
        // differs from create_tables.sql, and it is deleted so the check runs once.
        // current_session is set first because no request has yet supplied one.
        File new_script=new File(app_dir+"scripts/prev_create_tables.sql");
        if(new_script.exists())
        {
            current_session=new Session("1","superadmin",null);    // no session at start: update the tables as superadmin
            if(!Utils.isEqualsBinaryFile(app_dir+"scripts/create_tables.sql", app_dir+"scripts/prev_create_tables.sql"))
                Admin.update_tables(null);
            new_script.delete();
        }
        DebugServer.open(Config.instance.http_server_port);
        timer=new Timer();
        // First run after 5000 ms, then every 5000 ms.
        timer.schedule(new TimerTask()
        {
            @Override
            public void run() 
            {
                HashMap<String,String> parms=new HashMap<>();
                parms.put("client", Config.instance.client);
                parms.put("session_id", timer_session_id);
                EvdeVan.callFunction("system", "refresh_modules", "",parms);
            }
        }, 5000,5000);
    }
    // call of a module function
    static String callFunction(String mod,String fct, String type,HashMap<String,String> parms)
    {
        String res="";
        // One call at a time, since output, output_time and current_session are shared by all
        // calls.
        lock.lock();
        Utils.logger.info("lock callFunction "+mod+" "+fct+" "+type);
        try 
        {
            // Left out for state, so polling the console does not erase the lines being read.
            if(!fct.equals("state"))    // state reads the console of the last task
            {
                output.clear();
                output_time=new Date().getTime();
            }
            // A missing or unknown session_id leaves current_session null, so hasRole returns
            // false.
            String session_id=parms.getOrDefault("session_id", "");
            current_session=sessions.getOrDefault(session_id, null);
            if(current_session==null&&session_id.equals(timer_session_id))
                current_session=new Session("1","superadmin",parms.get("client")); // for the timer, without login
            // Example: mod "System" and fct "version" find modules "system", then the version
            // method, and return "1.0.1". An unknown module or function throws, and the exception
            // message becomes the result.
            Object o=modules.get(mod.toLowerCase());
            Method m=o.getClass().getDeclaredMethod(fct,parms.getClass());
            Object v= m.invoke (o, parms);
            // String.valueOf turns a null return into the text "null".
            res=String.valueOf(v);
        }    
        catch(Exception ex) 
        {
            res=ex.getMessage();
            Logger.getLogger(EvdeVan.class.getName()).log(Level.SEVERE, null, ex);
        }
        lock.unlock();
        Utils.logger.info("unlock callFunction "+mod+" "+fct+" "+type);
        return res;
    }
    @Override
    public void refresh(HashMap<String,String> parms) 
    {
    }     
    public static boolean hasRole(String role)
    {
        if(current_session==null)
            return false;
        return current_session.hasRole(role);
        
    }
    //============================================ functions called from POST or GET (#function call in URL)
    // refresh different elements on after config changes
    static String refresh_modules(HashMap<String,String> parms)
    {
        Config.load();
        ConnectionPool.open(Config.instance.connexion_string);      // refresh database
        DebugServer.open(Config.instance.http_server_port); // refresh server 
        List<Session> remove_sessions=new ArrayList<>();
        for(Session session:sessions.values())
        {
            long now=new Date().getTime();      // remove sessions after 60 hours
            // 60*60*60000 ms is 60 hours; sessions are gathered first and removed afterwards, so
            // the map is not changed while it is iterated.
            if(Math.abs(now-session.last_access)>60*60*60000)
                remove_sessions.add(session);
        }
        for(Session session:remove_sessions)
            sessions.remove(session.id);
        // Each registered module refreshes; the system module's refresh does nothing.
        for(Module mod:modules.values())
            mod.refresh(parms);
        return "ok";
    }
    // console output for long tasks
    static String state(HashMap<String,String> parms)
    {
        String res="";
        int index=Integer.parseInt(parms.get("index"));
        long time=Long.parseLong(parms.get("time"));
        if(time!=output_time)
            index=0;
        res+=output_time+":"+output.size()+"\n";
        for(int i=index;i<output.size();i++)
            res+=output.get(i)+"\n";
        return res;
    }
    // version of the app
    static String version(HashMap<String,String> parms)
    {
        return version;
    }
    static String exit(HashMap<String,String> parms)
    {
        if(!hasRole("superadmin"))
            return "ko";
        System.exit(0);
        return "";
    }
    // login for each session, used to get role for rights control
    static String login(HashMap<String,String> parms) throws JSONException
    {
        String user=parms.get("user");
        String pass=parms.get("pass");
        String client=parms.get("client");
        JSONObject res=new JSONObject();    // api default result in json format    
        JSONObject json=new JSONObject();   // result as expected
        // superadmin is checked against the configured password and anonymous always gets role
        // user with id 2; any other name is looked up in the database.
        if(user.equals("superadmin"))
        {
            if(pass.equals(Config.instance.superadmin_password))
            {
                json.put("role", "superadmin");
                json.put("id", "1");
            }
        }
        else if(user.equals("anonymous"))
        {
            json.put("role", "user");
            json.put("id", "2");
        }
        else
        {
            // Quotes are doubled for the SQL literal. A stored value matching '$2_$%' is compared
            // with crypt, a plain value by equality, and a null password matches any input.
            String quoted_pass="'"+String.valueOf(pass).replace("'","''")+"'";
            json=Query.getJSON(Query.setSchemaClient("select id,role from public.inventory_user\n"
                    + "where name='"+user.replace("'","''")+"' and (password=case when password like '$2_$%' then crypt("+quoted_pass+",password) else "
                    +quoted_pass+" end or password is null)",client));   // a salted hash, or a password stored before hashing
        }
        // No matching row or a wrong superadmin password leaves no id, and the result is ko.
        if(json.isNull("id"))
        {
            res.put("result","ko");
            return res.toString();
        }
        Session session=new Session(json.get("id").toString(),json.getString("role"),client);
        // The session is kept under its id, which the client must send back as session_id on later
        // calls.
        sessions.put(session.id,session);
        json.put("session_id",session.id);
        res.put("result",json);
        return res.toString();
    }
    // called by the UI and respond ko if the session timeout
    static String ping(HashMap<String,String> parms)
    {
        if(current_session!=null)
        {
            long now=new Date().getTime();      
            // login_timeout is in minutes, e.g. 30 gives 1,800,000 ms; an expired session is
            // dropped and ko returned.
            if(Math.abs(now-current_session.last_access)>Config.instance.login_timeout*60000)   // time out in mn
            {
                sessions.remove(current_session.id);
                return "ko";
            }
            else
                return "ok";
        }
        else
            return "ko";
    }
    // check if client refer to an existing schema
    // this name is used instead of database to manage several environments not shared 
    static String check_client(HashMap<String,String> parms)
    {
        String client=parms.get("client");
        if(client==null||client.isEmpty())
            return "ko";       
        // Only schemas owned by a role named like the connected database count as clients.
        List<Object> rows=Query.getColumnRows(0,"select schema_name from information_schema.schemata where schema_owner='"+ConnectionPool.database+"'");
        if(rows.contains(client))      // the schema already exists
            return "ok";
        else
            return "ko";       
    }
    static String trad(HashMap<String,String> parms)
    {
        String src=parms.get("src");
        Map<String,String> trads=null;
        // Reloads the file first, so edits made to trads.js by hand are seen before keys are
        // compared.
        readTrad();
        if(src.equals("html"))
            trads=html_trads;
        else
            trads=js_trads;
        JSONArray output_arr=new JSONArray();
        try
        {
            String data=parms.get("data");
            JSONArray input_arr=new JSONArray(data);
            Map<String,String> new_trads=new HashMap<>();
            boolean write_file=false;
            for(int i=0;i<input_arr.length();i++)
            {
                // Keys are lowercased and trimmed, so "Save " and "save" share one entry; a key
                // with no translation gets an empty value and causes a rewrite.
                String key=input_arr.getString(i).toLowerCase().trim();
                if(!key.isEmpty())
                {
                    String trad=key;
                    if(trads.containsKey(key))
                    {
                        trad=trads.get(key);
                        new_trads.put(key, trad);
                    }
                    else
                    {
                        new_trads.put(key,"");
                        write_file=true;
                    }
                }
            }
            if(write_file)
            {
                // For html the map is replaced, keeping only keys of this request; for js new keys
                // are merged into the existing ones.
                if(src.equals("html"))
                    html_trads=new_trads;
                else
                    js_trads.putAll(new_trads);
                // Each entry is written as a sorted "key":"value", line, the form readTrad parses
                // back.
                PrintWriter writer=new PrintWriter(app_dir+"www/trads.js", "UTF-8");
                writer.write("var html_trads=\n{\n");
                List<String> lines=new ArrayList<>();
                for(Map.Entry<String, String> entry:html_trads.entrySet())
                    lines.add("   "+JSONObject.quote(entry.getKey())+":"+JSONObject.quote(entry.getValue())+",\n");
                Collections.sort(lines);
                for(String line:lines)
                    writer.write(line);
                writer.write("}\nvar js_trads=\n{\n");
                lines.clear();
                for(Map.Entry<String, String> entry:js_trads.entrySet())
                    lines.add("   "+JSONObject.quote(entry.getKey())+":"+JSONObject.quote(entry.getValue())+",\n");
                Collections.sort(lines);
                for(String line:lines)
                    writer.write(line);
                writer.write("}\n");
                writer.close();
                // Recording the new modification time keeps readTrad from reloading the file just
                // written.
                trad_last_modified=Utils.getLastModified(app_dir+"www/trads.js");
            }            
        }
        catch(Exception ex) 
        {
            Utils.logger.log(Level.SEVERE, null, ex);
        }
        return "ok";
    }
    static void readTrad()
    {
        try
        {
            long last_modified=Utils.getLastModified(app_dir+"www/trads.js");
            // The file is parsed again only when its modification time changes.
            if(trad_last_modified==last_modified)
                return;
            trad_last_modified=last_modified;
            List<String> lines = Files.readAllLines(new File(app_dir+"www/trads.js").toPath(), Charset.forName("UTF-8"));  
            Map<String,String> trads=null;
            for(String line:lines)
            {
                // A line naming html_trads or js_trads switches the map that the following entries
                // fill.
                if(line.contains("html_trads"))
                    trads=html_trads;
                else if(line.contains("js_trads"))
                    trads=js_trads;
                String [] ss=line.split("\"");
                // Lines such as "var html_trads=" or braces split into fewer than four
                // quote-separated pieces and are skipped; "   \"ok\":\"\"," gives five.
                if(ss.length<4)
                    continue;
                // The trailing comma is removed and the line wrapped in braces, so it parses as a
                // one-entry JSON object.
                JSONObject entry=new JSONObject("{"+line.trim().replaceAll(",$","")+"}");   // "key":"value", as written by trad
                String key=JSONObject.getNames(entry)[0];
                String value=entry.getString(key);
                key=key.toLowerCase().trim();
                trads.put(key, value);
            }
        }
        catch(Exception ex) 
        {
            Utils.logger.log(Level.SEVERE, null, ex);
        }
    }
    public static String list_data(HashMap<String,String> parms)
    {
        String table=parms.get("table");
        // Only tables with a configuration can be listed; any other gives ko.
        TableConfig table_config=Config.getTableConfig(table);
        if(table_config==null)
            return "ko";
        String order_by="";
        // Rows are ordered by the key columns, e.g. db_key [a, b] gives "order by a,b".
        for(String key:table_config.db_key)
        {
            if(!order_by.isEmpty())
                order_by+=",";
            order_by+=key;
        }
        return Query.getJSONTable(Query.setSchemaClient("select * from public."+table+" order by "+order_by));
    }

}
