/**
 * Lists the MIME content types for the media formats the game can play.
 */
interface MediaTypes {
    String[] mimeTypes = {
        "audio/x-wav", "audio/midi", "audio/tone", "audio/amr", "audio/x-mpeg", "application/vnd.smaf"
    };
}
