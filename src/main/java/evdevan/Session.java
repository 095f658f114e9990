/*
 * Holds one logged-in user's id, role, last access time and client, and setClient derives and
 * creates the per-client data and temp folders that other code writes to.
 */
package evdevan;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Session {

    /**
     * List order sets the rank, lowest first, so a role passes a check for itself or for any role
     * listed before it.
     */
    static List<String> roles = Arrays.asList("user", "superuser", "admin", "superadmin");
    public String id;
    public String user_id;
    public String role;
    public long last_access;
    public String client;
    public String data_dir;
    public String temp_dir;

    public Session(String user_id, String role, String client) {
        this.user_id = user_id;
        this.last_access = new Date().getTime();
        // The id is the creation time in milliseconds.
        this.id = String.valueOf(last_access);
        this.role = role;
        this.setClient(client);
    }

    /**
     * A null or empty client, or the text "null", leaves the client and folders as they were. On
     * Windows the temp folder sits under data_dir; on other systems it sits under /tmp, one per
     * client.
     */
    public void setClient(String client) {
        if (client==null || client.isEmpty()||client.equals("null")) {
            return;
        }
        this.client = client;
        this.data_dir = EvdeVan.app_dir + "data/" + client + "/";
        if (OSInfo.getOs() == OSInfo.OS.WINDOWS) {
            this.temp_dir = this.data_dir + "temp/";
        } else {
            this.temp_dir = "/tmp/licence_conformity/" + client + "/temp/";
        }
        File file = new File(this.data_dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(this.temp_dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Also refreshes last_access. The rank compared is that of EvdeVan.current_session: admin
     * (index 2) passes a superuser check (index 1). A requested role not in the list has index -1
     * and passes for every listed current role.
     */
    public boolean hasRole(String role) {
        this.last_access = new Date().getTime();
        int role_index = roles.indexOf(role);
        int current_role_index = roles.indexOf(EvdeVan.current_session.role);
        return current_role_index >= role_index;
    }

}
