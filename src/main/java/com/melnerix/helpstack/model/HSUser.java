/*
 * Holds a user's first name, last name and email, and only the createNewUserWithDetails factory
 * sets them.
 */
package com.melnerix.helpstack.model;

/**
 * The player as the help desk knows them.
 */
public class HSUser {
    private String firstName;
    private String lastName;
    private String email;

    public static HSUser createNewUserWithDetails(String firstName, String lastName, String email) {
        HSUser user = new HSUser();
        user.firstName = firstName;
        user.lastName = lastName;
        user.email = email;
        return user;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Joins the two names with one space and trims the result, so an empty side leaves no stray
     * space; Java prints a null name as "null", so ("Sam", null) gives "Sam null".
     */
    public String getFullName() {
        return (firstName + " " + lastName).trim();
    }

    public String getEmail() {
        return email;
    }
}
