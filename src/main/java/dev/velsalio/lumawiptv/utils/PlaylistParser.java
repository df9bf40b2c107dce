package dev.velsalio.lumawiptv.utils;

import android.util.Log;

import dev.velsalio.lumawiptv.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * The M3U parser of AddPlaylistActivity and ImportPlaylist: fed one line at a time, it adds a
 * channel to channels for each stream URL.
 */
public class PlaylistParser {

    public List<Channel> channels = new ArrayList<>();
    int channelId;
    boolean isInfo;
    String tvgId, tvgName, tvgGroup, tvgLanguage, tvgLogo, tvgCountry, tvgUrl;

    /**
     * Parser state lives in fields across calls. An EXTINF line sets the channel attributes and
     * isInfo. The first line after it that is neither blank nor a #directive is the stream URL: it
     * becomes a channel and clears isInfo, so only that line makes a channel.
     */
    public void processData(String data) {
        Channel channel = new Channel();
        Log.i("rrLOG", data);
        if (data.contains("EXTINF")) {
            Log.i("rrLOG", "info");
            channelId++;
            isInfo = true;
            // Single quotes are stripped from the whole line, title included.
            data = data.replace("'", "");
            // Bare form with no attributes: everything after the comma is the name and the group
            // becomes "Unknown".
            if (data.contains("#EXTINF:-1,")) {
                tvgId ="";
                tvgName = data.replace("#EXTINF:-1,", "");
                tvgCountry ="";
                tvgGroup = "Unknown";
                tvgLanguage ="";
                tvgLogo = "";
                tvgUrl ="";
            } else {
                // Attributes missing from this line keep their values from the previous EXTINF
                // line.
                data = data.replace("#EXTINF:-1 ", "");
                // Splitting on a quote plus space leaves one key="value per piece. For example,
                // tvg-id="a" group-title="News",Ch gives tvg-id="a and group-title="News",Ch.
                String[] attributes = data.split("\" ");
                for (int i = 0; i < attributes.length; i++) {
                    if (attributes[i].contains("tvg-id")) {
                        tvgId = attributes[i];
                        tvgId = tvgId.replace("tvg-id=\"", "");
                        tvgId = tvgId.replace("\"", "");
                    } else if (attributes[i].contains("tvg-name")) {
                        tvgName = attributes[i];
                        tvgName = tvgName.replace("tvg-name=\"", "");
                        tvgName = tvgName.replace("\"", "");
                    } else if (attributes[i].contains("tvg-language")) {
                        tvgLanguage = attributes[i];
                        tvgLanguage = tvgLanguage.replace("tvg-language=\"", "");
                        tvgLanguage = tvgLanguage.replace("\"", "");
                    } else if (attributes[i].contains("tvg-logo")) {
                        tvgLogo = attributes[i];
                        tvgLogo = tvgLogo.replace("tvg-logo=\"", "");
                        tvgLogo = tvgLogo.replace("\"", "");
                    } else if (attributes[i].contains("tvg-country")) {
                        tvgCountry = attributes[i];
                        tvgCountry = tvgCountry.replace("tvg-country=\"", "");
                        tvgCountry = tvgCountry.replace("\"", "");
                    } else if (attributes[i].contains("tvg-url")) {
                        tvgUrl = attributes[i];
                        tvgUrl = tvgUrl.replace("tvg-url=\"", "");
                        tvgUrl = tvgUrl.replace("\"", "");
                    } else if (attributes[i].contains("group-title")) {
                        tvgGroup = attributes[i];
                        tvgGroup = tvgGroup.replace("group-title=\"", "");
                        tvgGroup = tvgGroup.replace("\"", "");
                        // The last piece still carries ",title". Cutting at the first comma turns
                        // News,Ch into News.
                        tvgGroup=tvgGroup.split(",")[0];
                    }
                }
            }
        } else if (isInfo && !data.trim().isEmpty() && !data.startsWith("#")) {
            // Here data is the stream URL line following the EXTINF line.
            channel.set(tvgId,tvgName,tvgCountry,tvgLanguage,tvgLogo,tvgGroup,data);
            channels.add(channel);
            isInfo = false;
            Log.i("rrLOG", "url");
        }
        Log.i("rrLOG", "Chanel.Name =" + tvgName+" Group ="+tvgGroup);
    }
}
