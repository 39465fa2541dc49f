/*
 * Holds one media item for preview: its id, MediaType, Source, duration, url and thumbnail url.
 * Being Parcelable lets it be passed between Android components. writeToParcel and the protected
 * parcel constructor must stay in step, and CREATOR is what the framework calls to rebuild an
 * instance from a parcel.
 */
package melnevex.lib.ookbeeme.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaPreviewModel implements Parcelable {

    private int mediaId;
    private MediaType type;
    private Source source;
    private int duration;

    public enum Source {
        LOCAL,
        ONLINE
    }

    ;

    private String url;
    private String thumbnailUrl;

    /**
     * Leaves the ints at 0 and the references at null until setters run.
     */
    public MediaPreviewModel() {
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void setMediaId(int id) {
        this.mediaId = id;
    }

    public int getMediaId() {
        return mediaId;
    }


    public void setType(MediaType type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;

    }

    public MediaType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public Source getSource() {
        return source;
    }

    /**
     * mediaId, url, thumbnailUrl, duration, type and source are written. The
     * parcel constructor must read these back in exactly this order and with the same types.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mediaId);
        out.writeString(url);
        out.writeString(thumbnailUrl);
        out.writeInt(duration);
        // Both enums go through writeValue, which stores them as Serializable values. Null is
        // allowed for either and reads back as null.
        out.writeValue(type);
        out.writeValue(source);
    }

    public static final Parcelable.Creator<MediaPreviewModel> CREATOR
            = new Parcelable.Creator<MediaPreviewModel>() {
        // Delegates to the protected constructor, which reads the fields back in written order.
        public MediaPreviewModel createFromParcel(Parcel in) {
            return new MediaPreviewModel(in);
        }

        public MediaPreviewModel[] newArray(int size) {
            return new MediaPreviewModel[size];
        }
    };

    /**
     * Mirrors writeToParcel field for field.
     */
    protected MediaPreviewModel(Parcel in) {
        mediaId = in.readInt();
        url = in.readString();
        thumbnailUrl = in.readString();
        duration = in.readInt();
        // This class's loader is used to resolve the enum classes when the values are read back.
        type = (MediaType) in.readValue(MediaPreviewModel.class.getClassLoader());
        source = (Source) in.readValue(MediaPreviewModel.class.getClassLoader());
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
