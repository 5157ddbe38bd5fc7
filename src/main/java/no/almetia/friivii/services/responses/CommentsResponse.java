/*
 * Holds a Comment list in the field comments; the class never assigns it, so it stays null unless
 * filled reflectively.
 */
package no.almetia.friivii.services.responses;

import java.util.List;

import no.almetia.friivii.models.Comment;

public class CommentsResponse {

    private List<Comment> comments;

    public List<Comment> getComments() {
        return comments;
    }
}
