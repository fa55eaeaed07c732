/*
 * Holds one flashcard: an id, front and back text, and an image path and an audio path for each
 * side. An empty path reads as no media for the has* checks, and a path equal to a REMOVED_*
 * constant answers true to the matching is*Removed check. The pure getters return the text after
 * AppUtils.stripTags, and isCardComplete requires both sides to be non-empty in that form.
 */
package talnonix.flashcard.model;

import app.AppUtils;
import app.Constants;

public class Card {
    
    /**
     * Key strings whose values equal the bean property names behind getId, getFront, getBack,
     * getPureFront and getPureBack.
     */
    public static final String ID = "id";
    public static final String FRONT = "front";
    public static final String BACK = "back";
    public static final String PURE_FRONT = "pureFront";
    public static final String PURE_BACK = "pureBack";
    
    private int id;
    private String front;
    private String back;
    private String imagePathFront;
    private String imagePathBack;
    private String audioPathFront;
    private String audioPathBack;

    /**
     * Starts every media path as an empty string, which the has* checks read as no media, so they
     * never see null from this constructor.
     */
    public Card(int id, String front, String back) {
        this.id = id;
        this.front = front;
        this.back = back;
        
        imagePathFront = "";
        imagePathBack = "";
        audioPathFront = "";
        audioPathBack = "";
    }
    
    /**
     * Stores the media paths as given. A null here makes the matching has* or is*Removed method
     * throw NullPointerException, because those methods call a method on the path.
     */
    public Card(int id, String front, String back, String imagePathFront, String imagePathBack, String audioPathFront, String audioPathBack) {
        this.id = id;
        this.front = front;
        this.back = back;
        
        this.imagePathFront = imagePathFront;
        this.imagePathBack = imagePathBack;
        this.audioPathFront = audioPathFront;
        this.audioPathBack= audioPathBack;
        
    }
    
    /**
     * Computed on each call from the current front, so it follows setFront; the raw text, tags
     * included, is still available from getFront.
     */
    public String getPureFront() {
        return AppUtils.stripTags(front);
    }
    
    public String getPureBack() {
        return AppUtils.stripTags(back);
    }
    
    /**
     * The null checks come first so that the short-circuit || never passes null to stripTags. A
     * side whose text is empty after stripping counts as missing.
     */
    public boolean isCardComplete() {
        if (front == null || back == null
                || getPureFront().isEmpty() || getPureBack().isEmpty()) {
            return false;
        }
        return true;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    
    public String getFront() {
        return front;
    }

    public void setFront(String front) {
        this.front = front;
    }

    public String getBack() {
        return back;
    }

    public void setBack(String back) {
        this.back = back;
    }

    public String getImagePathFront() {
        return imagePathFront;
    }

    public String getImagePathBack() {
        return imagePathBack;
    }
    
    public void setImagePathFront(String imagePathFront) {
        this.imagePathFront = imagePathFront;
    }

    public void setImagePathBack(String imagePathBack) {
        this.imagePathBack = imagePathBack;
    }

    public String getAudioPathFront() {
        return audioPathFront;
    }

    public void setAudioPathFront(String audioPathFront) {
        this.audioPathFront = audioPathFront;
    }

    public String getAudioPathBack() {
        return audioPathBack;
    }

    public void setAudioPathBack(String audioPathBack) {
        this.audioPathBack = audioPathBack;
    }

    /**
     * These four only test for an empty string, and the setters do no null check, so setting a
     * path to null makes the matching check throw.
     */
    public boolean hasSelectedImageFront() {
        return !imagePathFront.isEmpty();
    }

    public boolean hasSelectedImageBack() {
        return !imagePathBack.isEmpty();
    }

    public boolean hasSelectedAudioFront() {
        return !audioPathFront.isEmpty();
    }

    public boolean hasSelectedAudioBack() {
        return !audioPathBack.isEmpty();
    }

    /**
     * Tests equality with Constants.REMOVED_IMAGE_NAME rather than emptiness; the two audio checks
     * below use Constants.REMOVED_AUDIO_NAME the same way.
     */
    public boolean isImageFrontRemoved() {
        return imagePathFront.equals(Constants.REMOVED_IMAGE_NAME);
    }

    public boolean isImageBackRemoved() {
        return imagePathBack.equals(Constants.REMOVED_IMAGE_NAME);
    }

    public boolean isAudioFrontRemoved() {
        return audioPathFront.equals(Constants.REMOVED_AUDIO_NAME);
    }

    public boolean isAudioBackRemoved() {
        return audioPathBack.equals(Constants.REMOVED_AUDIO_NAME);
    }
}
