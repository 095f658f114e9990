/*
 * Runs an embedded NanoHTTPD web server. It either returns static files from data_path, or
 * receives uploads and POST bodies, and passes requests that carry mod and fct parameters to
 * EvdeVan.callFunction. The static open method keeps one shared instance and replaces it only when
 * the port changes. In serve, a request is sorted first by the upload parameter, then by whether
 * the URI extension has a known mime type, then by the POST method. The file branch returns early;
 * the other branches fall through to the module call, whose text is sent back with the mime type
 * chosen by the type parameter.
 */
package evdevan;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class DebugServer extends NanoHTTPD 
{
    /**
     * Maps a URI extension, or the type parameter, to the Content-Type header; filled once in
     * init.
     */
    Map<String,String> mimes=new HashMap<String,String>();// list of mime-types
    /**
     * Relative to the working directory; the request URI is appended to it when a static file is
     * served.
     */
    public static String data_path="www/";
    public static DebugServer instance=null;
    public static int port;
    /**
     * Runs at startup and again on every refresh_modules. While an instance is live, a call with
     * the same port returns at once, so the timer can call it each cycle without restarting the
     * server. Example: with 8080 running, open(8080) does nothing, while open(8081) stops the old
     * server and starts a new one.
     */
    public static void open(int _port)
    {
        if(instance!=null&&_port==port)
            return;
        port=_port;
        if(instance!=null)
        {
            instance.closeAllConnections();
            instance.stop();
        }
        instance=new DebugServer(_port);
    }
    
    public DebugServer()
    {
       super(8080);
       init();
    }
    public DebugServer(int _port)
    {
       super(_port);
       init();
    }
    /**
     * A failed start is only logged, so the constructor still returns and open keeps the object as
     * instance.
     */
    public void init()
    {
        Utils.logger.info("DebugServer init");
        try {
            start();
        } catch(IOException ex) {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }

        // some list of mime types
        mimes.put("png","image/png");
        mimes.put("exe","application/octet-stream");
        mimes.put("apk","application/octet-stream");
        mimes.put("zip","application/octet-stream");
        mimes.put("bmp","image/bmp");
        mimes.put("jpg","image/jpg");
        mimes.put("jpeg","image/jpeg");
        mimes.put("gif","image/gif");
        mimes.put("ico","image/x-icon");
        mimes.put("svg","image/svg+xml");
        mimes.put("html","text/html");
        mimes.put("htm","text/html");
        mimes.put("xml","text/xml");
        mimes.put("json","application/json");
        mimes.put("mp3","audio/mpeg");
        mimes.put("wav","audio/wav");
        mimes.put("csv","text/csv");
        mimes.put("css","text/css");
        mimes.put("js","application/javascript");
        mimes.put("t\u00e9l\u00e9chargement","application/javascript");
        mimes.put("text","text/plain");
        mimes.put("eot","application/vnd.ms-fontobject");
        mimes.put("ttf","application/octet-stream");
        mimes.put("woff","application/font-woff");
        mimes.put("woff2","application/font-woff2");
        mimes.put("pdf","application/pdf");
        mimes.put("docx","application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        mimes.put("xlsx","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        try
        {
            // Creates data_path if it is absent, so later static lookups have a directory to
            // resolve against.
            File data_dir=new File(data_path);
            if(!data_dir.exists())
                data_dir.mkdirs();
        }
        catch(Exception ex)
        {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
    }
    // serve() is called when something is coming from the HTTP host.
    // http://host:port/mod=... is called
    // get or post parameters are put in IHTTPSession session
    @Override public Response serve(IHTTPSession session)
    {
        String answer = "";          // result
        Method method = session.getMethod(); // post,get
        String uri = session.getUri();       // uri of the request
        
        // Example: "/css/site.css" gives ext "css" and mime "text/css"; "/index" has no dot, so
        // ext stays empty, mime is null and the request goes on to the module-call branch.
        String ext="";         // get extension from uri to find  the mime type
        int dot=uri.lastIndexOf('.');
        if(dot>0)
            ext=uri.substring(dot+1);
        String mime=mimes.get(ext);
        
        // The same map is passed to callFunction, so entries added below (uploaded_file, data)
        // reach the module function, whose method is looked up with this HashMap class.
        HashMap<String,String> parms=(HashMap<String,String>)session.getParms();
        String mod=parms.get("mod");
        String fct=parms.get("fct");
        String type=parms.get("type");
        
        if(parms.get("upload")!=null)       // receive an uploaded file
        {
            Map<String, String> files = new HashMap<>();
            try 
            {
                // NanoHTTPD's parseBody maps each uploaded form field to the path of a temporary
                // file; the uploaded_file entry passes that path on to the module.
                session.parseBody(files);
                if(files.size()>0)
                    parms.put("uploaded_file", files.get("uploaded_file"));
            } 
            catch(Exception ex) 
            {
                Utils.logger.log(Level.SEVERE, null, ex);
            }
        }
        else if(mime!=null)       // called to send a file
        {
            String file=data_path+uri;
            // With download set and both mod and fct given, the module function returns the path
            // to send; a result of "ko" or empty ends in 404.
            if(parms.get("download")!=null)     // mod and fct provide the file to download
                if(mod!=null&&!mod.isEmpty()&&fct!=null&&!fct.isEmpty())
                    file=EvdeVan.callFunction(mod, fct, type, parms);
            // The containment check applies only when download is absent; a plain web file outside
            // data_path becomes null and is answered with 404.
            if(parms.get("download")==null&&!Utils.isInside(data_path,file))     // a web file stays in data_path
                file=null;
            FileInputStream fis=null;
            if(file!=null&&!file.isEmpty()&&!file.equals("ko"))
            {
                try
                {
                     fis=new FileInputStream(file);
                     // The response streams the file with the mime type of the URI extension.
                     Response rep=new Response(Response.Status.OK,mime,fis);
                     rep.addHeader("Access-Control-Allow-Origin", "*");  //to avoid CORS restriction
                     return rep;
                }
                catch(FileNotFoundException ex)
                {
                    Utils.logger.log(Level.SEVERE, ex.getMessage());
                }
            }
            return new Response(Response.Status.NOT_FOUND, "text/html", "");
        }
        else
            if(method.equals(Method.POST))
            {
               Map<String, String> files = new HashMap<>();
                try {
                    try               // if not generated in case GET
                    {
                        // A failed parse is ignored so the query string below is still read.
                        session.parseBody(files);
                    } catch(Exception ex) {
                        }

                    String data=session.getQueryParameterString();
                    // Stored as the data parameter for the module function; trad, for one, parses
                    // it as a JSON array.
                    parms.put("data",data);
                    Utils.logger.log(Level.INFO,data);
                } catch(Exception ex) {
                    Utils.logger.log(Level.SEVERE, null, ex);
                }
            }
        // Reached after an upload, a POST or a GET without a known extension; if mod or fct is
        // missing, answer stays empty and an empty 200 is sent.
        if(mod!=null&&!mod.isEmpty()&&fct!=null&&!fct.isEmpty())
            answer+=EvdeVan.callFunction(mod, fct, type, parms);
        // The type parameter chooses the content type, e.g. type "json" gives "application/json".
        Response rep=new Response(Response.Status.OK,mimes.get(type),answer);
        rep.addHeader("Access-Control-Allow-Origin", "*");
        return rep;
    }
}
