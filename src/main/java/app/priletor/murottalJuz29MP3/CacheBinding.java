package app.priletor.murottalJuz29MP3;

/**
 * The type of a screen's cache connection field, which is never set.
 */
public class CacheBinding {
}
