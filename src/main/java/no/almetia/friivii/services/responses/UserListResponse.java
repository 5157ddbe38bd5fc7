/*
 * Wraps a list of users in one object; the list is null until set.
 */
package no.almetia.friivii.services.responses;

import java.util.List;

import no.almetia.friivii.models.User;

public class UserListResponse {
    private List<User> users;

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }
}
