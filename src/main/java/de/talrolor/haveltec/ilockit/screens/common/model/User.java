package de.talrolor.haveltec.ilockit.screens.common.model;

/**
 * The account on the server. The id is the server's user id; a signed-out user has id 0. The
 * password is only held for the sign-in request.
 */
public class User {

    private long id;
    private String email;
    private String password;
    private boolean devUser;

    public User(long id, String email, boolean devUser) {
        this.id = id;
        this.email = email;
        this.devUser = devUser;
    }

    public User(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public static User initWithDefaults() {
        return new User(0, null, false);
    }

    public long getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public boolean isDevUser() {
        return devUser;
    }
}
