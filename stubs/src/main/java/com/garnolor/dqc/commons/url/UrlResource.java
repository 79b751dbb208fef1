// Stand-in for the host's UrlResource: a URL with optional basic-authentication credentials, given
// directly or declared by name in the server configuration (see UrlResourceSupport).
package com.garnolor.dqc.commons.url;

import com.garnolor.dqc.commons.auth.IAuthConfig;
import com.garnolor.dqc.commons.auth.IBasicAuthConfig;

public class UrlResource implements IUrlResource {

    private String name;
    private String url;
    private String username;
    private String password;

    public UrlResource() {
    }

    public UrlResource(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public IAuthConfig getAuthConfig() {
        if (username == null) {
            return null;
        }
        final String user = username;
        final String pwd = password;
        return new IBasicAuthConfig() {
            @Override
            public String getUser() {
                return user;
            }

            @Override
            public String getPassword() {
                return pwd;
            }
        };
    }
}
