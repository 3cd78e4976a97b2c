/*
 * Holds a name and an e-mail that are set once at construction and have no setters. It also
 * answers the same campaign and music asset name for every instance.
 */
package objects;

/**
 * The registered user: the name and e-mail address sent to the signup endpoint, with this app's
 * signup campaign and the name of its background music asset.
 */
public class User {
    private String name;
    private String email;

    public User(String name, String email) {
        this.name = name;
        this.email = email;
    }

    /**
     * Leaves name and email unset.
     */
    public User() {

    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The same for every user; PostEmail sends it as the campaign field.
     */
    public String getCampaign() {
        return "wealthaffirmations";
    }

    // MediaHandlerAudio.load adds ".mp3", so this names the asset "music.mp3".
    public String getBackgroundMusicName() {
        return "music";
    }
}
