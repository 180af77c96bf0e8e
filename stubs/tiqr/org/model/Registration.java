/*
 * Stand-in for the tiqr library's Registration document, which is not fetched here: only the
 * userId that the service desk removes registrations by.
 */
package tiqr.org.model;

import lombok.Getter;

import org.springframework.data.mongodb.core.mapping.Document;

@Getter
@Document("registrations")
public class Registration {

    private String userId;
}
