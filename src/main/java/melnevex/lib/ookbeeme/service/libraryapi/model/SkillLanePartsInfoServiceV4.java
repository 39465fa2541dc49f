/*
 * Holds one part of a course as read from a JSON reply. Jackson fills the annotated private fields
 * by their keys, and callers can only read them through the getters, because no setter or value
 * constructor exists.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import melnevex.lib.v3.skilllane.model.CourseItem;

public class SkillLanePartsInfoServiceV4 implements Serializable {

    @JsonProperty(value = "id")
    private String id;
    @JsonProperty(value = "name")
    private String name;
    @JsonProperty(value = "position")
    private String position;
    /**
     * The JSON key course_id differs from the Java name, so this annotation is what links the two.
     */
    @JsonProperty(value = "course_id")
    private String courseID;
    /**
     * Each chapter is mapped into a CourseItem, and the getter hands out this same list.
     */
    @JsonProperty(value = "chapters")
    private List<CourseItem> chapters;

    public String getPosition() {
        return position;
    }

    public String getId() {
        return id;
    }

    public List<CourseItem> getChapters() {
        return chapters;
    }

    public String getName() {
        return name;
    }

    public String getCourseID() {
        return courseID;
    }
}
