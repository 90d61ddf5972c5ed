/*
 * Reads the LoopView's selected channel entry and stores its number as the holder activity's
 * result channel; LoopViewHandler posts it on message 3000.
 */
package app.annotation;

import com.mimero.dumanscanner_android.LoopView;

public final class ChannelSelectTask implements Runnable {
    public final LoopView view;

    @Override
    public final void run() {
        ActivityCallback listener = view.listener;
        int index = view.getSelectedItem();
        SettingActivityHolder holder = (SettingActivityHolder) listener;
        // the channel number follows the "CHANNEL " prefix of the selected item
        String item = holder.activity.channelList.get(index);
        // indexOf plus 8 skips the prefix, so "CHANNEL 12" yields "12" and then 12.
        String number = item.substring(item.indexOf("CHANNEL ") + 8);
        holder.activity.resultChannel = Integer.parseInt(number);
    }

    public ChannelSelectTask(LoopView view) {
        this.view = view;
    }
}
