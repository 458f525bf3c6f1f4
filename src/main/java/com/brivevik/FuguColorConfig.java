/*
 * Holds the chat's colour scheme as strings, each field starting at a default and replaced only
 * through the Builder. FuguConfig starts with a config built with no setters called, so every
 * default applies until setColorConfig stores another one. That setter ignores null. Of the
 * getters, BaseAgentActivity.setToolbar passes the two action bar colours to Color.parseColor and
 * keeps the theme's colours if either cannot be parsed. FuguConfig.showPeerChat gives every
 * conversation tag the primary theme colour.
 */
package com.brivevik;

/**
 * Colours of the chat screens, as "#rrggbb" strings. Built with {@link Builder}; anything not set
 * keeps its default.
 */
public class FuguColorConfig {

    /**
     * Read by BaseAgentActivity.setToolbar as the toolbar background; the next field colours the
     * toolbar title.
     */
    private String fuguActionBarBg = "#ffffff";
    private String fuguActionBarText = "#000000";
    private String fuguBgMessageYou = "#ffffff";
    private String fuguBgMessageFrom = "#f5f5f5";
    private String fuguPrimaryTextMsgYou = "#000000";
    private String fuguMessageRead = "#333333";
    private String fuguPrimaryTextMsgFrom = "#000000";
    private String fuguSecondaryTextMsgYou = "#8e8e8e";
    private String fuguSecondaryTextMsgFrom = "#8e8e8e";
    private String fuguTextColorPrimary = "#000000";
    private String fuguChannelDateText = "#c7c7c7";
    private String fuguChatBg = "#ffffff";
    private String fuguBorderColor = "#c7c7c7";
    private String fuguChatDateText = "#7c7c7c";
    /**
     * FuguConfig.showPeerChat copies this string into each TagData it builds, so it becomes the
     * colour code of every tag on a conversation.
     */
    private String fuguThemeColorPrimary = "#333333";
    private String fuguThemeColorSecondary = "#333333";
    private String fuguTypeMessageBg = "#ffffff";
    private String fuguTypeMessageHint = "#c7c7c7";
    private String fuguTypeMessageText = "#2c2333";
    private String fuguChannelBg = "#ffffff";

    public String getFuguActionBarBg() {
        return fuguActionBarBg;
    }

    public String getFuguActionBarText() {
        return fuguActionBarText;
    }

    public String getFuguThemeColorPrimary() {
        return fuguThemeColorPrimary;
    }

    /**
     * Each setter overwrites one field of a single config created with the Builder and stores the
     * string as given, without checking its format. Setting the same colour twice keeps the last
     * value.
     */
    public static class Builder {

        private final FuguColorConfig config = new FuguColorConfig();

        public Builder fuguActionBarBg(String color) {
            config.fuguActionBarBg = color;
            return this;
        }

        public Builder fuguActionBarText(String color) {
            config.fuguActionBarText = color;
            return this;
        }

        public Builder fuguBgMessageYou(String color) {
            config.fuguBgMessageYou = color;
            return this;
        }

        public Builder fuguBgMessageFrom(String color) {
            config.fuguBgMessageFrom = color;
            return this;
        }

        public Builder fuguPrimaryTextMsgYou(String color) {
            config.fuguPrimaryTextMsgYou = color;
            return this;
        }

        public Builder fuguMessageRead(String color) {
            config.fuguMessageRead = color;
            return this;
        }

        public Builder fuguPrimaryTextMsgFrom(String color) {
            config.fuguPrimaryTextMsgFrom = color;
            return this;
        }

        public Builder fuguSecondaryTextMsgYou(String color) {
            config.fuguSecondaryTextMsgYou = color;
            return this;
        }

        public Builder fuguSecondaryTextMsgFrom(String color) {
            config.fuguSecondaryTextMsgFrom = color;
            return this;
        }

        public Builder fuguTextColorPrimary(String color) {
            config.fuguTextColorPrimary = color;
            return this;
        }

        public Builder fuguChannelDateText(String color) {
            config.fuguChannelDateText = color;
            return this;
        }

        public Builder fuguChatBg(String color) {
            config.fuguChatBg = color;
            return this;
        }

        public Builder fuguBorderColor(String color) {
            config.fuguBorderColor = color;
            return this;
        }

        public Builder fuguChatDateText(String color) {
            config.fuguChatDateText = color;
            return this;
        }

        public Builder fuguThemeColorPrimary(String color) {
            config.fuguThemeColorPrimary = color;
            return this;
        }

        public Builder fuguThemeColorSecondary(String color) {
            config.fuguThemeColorSecondary = color;
            return this;
        }

        public Builder fuguTypeMessageBg(String color) {
            config.fuguTypeMessageBg = color;
            return this;
        }

        public Builder fuguTypeMessageHint(String color) {
            config.fuguTypeMessageHint = color;
            return this;
        }

        public Builder fuguTypeMessageText(String color) {
            config.fuguTypeMessageText = color;
            return this;
        }

        public Builder fuguChannelBg(String color) {
            config.fuguChannelBg = color;
            return this;
        }

        /**
         * Hands back the Builder's own config rather than a copy, so setters called after build
         * still change it.
         */
        public FuguColorConfig build() {
            return config;
        }
    }
}
