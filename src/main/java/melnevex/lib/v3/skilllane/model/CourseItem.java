package melnevex.lib.v3.skilllane.model;

import java.io.Serializable;

/**
 * One chapter (video) of a course outline. The streaming URL is empty until the library service
 * has returned it for this chapter.
 */
public class CourseItem implements Serializable {

    private String id;
    private String videoId;
    private String name;
    private String streamingUrl;

    public CourseItem(String id, String videoId, String name, String streamingUrl) {
        this.id = id;
        this.videoId = videoId;
        this.name = name;
        this.streamingUrl = streamingUrl;
    }

    public String getId() {
        return id;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getName() {
        return name;
    }

    public String getStreamingUrl() {
        return streamingUrl;
    }
}
