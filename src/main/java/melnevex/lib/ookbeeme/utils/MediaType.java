/*
 * Names three media kinds, each with a fixed int code and file extension, and maps a code or an
 * extension back to its constant.
 */
package melnevex.lib.ookbeeme.utils;

public enum MediaType {
    IMAGE(0, "jpg"),
    AUDIO(1, "mp4"),
    VIDEO(2, "mp4");

    private int code;
    private String extension;

    public String getExtension() {
        return extension;
    }

    public int getCode() {
        return code;
    }

    /**
     * Lookup method from int code
     */
    public static MediaType fromCode(int code){
        if(code == IMAGE.getCode()){
            return IMAGE;
        }else if(code == AUDIO.getCode()){
            return AUDIO;
        }else if(code == VIDEO.getCode()){
            return VIDEO;
        }else{
            throw new Error("type id "+code+" was wrong");
        }
    }

    /**
     * Lookup method from extension
     */
    public static MediaType fromExtension(String extension){
        if(IMAGE.getExtension().equals(extension)){
            return IMAGE;
        }else if(AUDIO.getExtension().equals(extension)){
            return AUDIO;
        }else if(VIDEO.getExtension().equals(extension)){
            return VIDEO;
        }else{
            throw new Error("type name "+extension+" was wrong");
        }
    }

    private MediaType(int code, String extension) {
        this.code = code;
        this.extension = extension;
    }
}
