package app.annotation;

/**
 * The listener a LoopView reports its settled selection to (LoopViewHandler message 3000 runs
 * ChannelSelectTask). SettingActivityHolder is the one implementation; it carries the settings
 * activity that receives the channel.
 */
public interface ActivityCallback {
}
