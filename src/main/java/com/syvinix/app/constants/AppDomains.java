package com.syvinix.app.constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.regex.Pattern;

import unnamed.AppDomainEntry;
import unnamed.Checks;
import unnamed.Lists;
import unnamed.Maps;
import unnamed.Strings;

public final class AppDomains {
    public static final AppDomains INSTANCE = new AppDomains();
    private static final Map<String, String> APP_TO_DOMAIN;

    private AppDomains() {
    }

    static {
        AppDomainEntry[] appDomainEntryArr = new AppDomainEntry[147];
        appDomainEntryArr[0] = new AppDomainEntry("com.facebook.katana", "facebook.com");
        appDomainEntryArr[1] = new AppDomainEntry("com.facebook.lite", "facebook.com");
        appDomainEntryArr[2] = new AppDomainEntry("com.instagram.android", "instagram.com");
        appDomainEntryArr[3] = new AppDomainEntry("com.twitter.android", "twitter.com");
        appDomainEntryArr[4] = new AppDomainEntry("com.twitter.android.lite", "twitter.com");
        appDomainEntryArr[5] = new AppDomainEntry("com.zhiliaoapp.musically", "tiktok.com");
        appDomainEntryArr[6] = new AppDomainEntry("com.tiktok.tiktok", "tiktok.com");
        appDomainEntryArr[7] = new AppDomainEntry("com.snapchat.android", "snapchat.com");
        appDomainEntryArr[8] = new AppDomainEntry("com.linkedin.android", "linkedin.com");
        appDomainEntryArr[9] = new AppDomainEntry("com.pinterest", "pinterest.com");
        appDomainEntryArr[10] = new AppDomainEntry("com.reddit.frontpage", "reddit.com");
        appDomainEntryArr[11] = new AppDomainEntry("com.tumblr", "tumblr.com");
        appDomainEntryArr[12] = new AppDomainEntry("com.whatsapp", "whatsapp.com");
        appDomainEntryArr[13] = new AppDomainEntry("org.telegram.messenger", "telegram.org");
        appDomainEntryArr[14] = new AppDomainEntry("com.telegram.messenger.web", "telegram.org");
        appDomainEntryArr[15] = new AppDomainEntry("com.discord", "discord.com");
        appDomainEntryArr[16] = new AppDomainEntry("com.Slack", "slack.com");
        appDomainEntryArr[17] = new AppDomainEntry("us.zoom.videomeetings", "zoom.us");
        appDomainEntryArr[18] = new AppDomainEntry("com.microsoft.teams", "teams.microsoft.com");
        appDomainEntryArr[19] = new AppDomainEntry("com.skype.raider", "skype.com");
        appDomainEntryArr[20] = new AppDomainEntry("com.viber.voip", "viber.com");
        appDomainEntryArr[21] = new AppDomainEntry("jp.naver.line.android", "line.me");
        appDomainEntryArr[22] = new AppDomainEntry("com.imo.android.imoim", "imo.im");
        appDomainEntryArr[23] = new AppDomainEntry("com.paypal.android.p2pmobile", "paypal.com");
        appDomainEntryArr[24] = new AppDomainEntry("com.venmo", "venmo.com");
        appDomainEntryArr[25] = new AppDomainEntry("com.coinbase.android", "coinbase.com");
        appDomainEntryArr[26] = new AppDomainEntry("com.binance.dev", "binance.com");
        appDomainEntryArr[27] = new AppDomainEntry("com.kraken.trade", "kraken.com");
        appDomainEntryArr[28] = new AppDomainEntry("com.robinhood.android", "robinhood.com");
        appDomainEntryArr[29] = new AppDomainEntry("com.revolut.revolut", "revolut.com");
        appDomainEntryArr[30] = new AppDomainEntry("com.wise.android", "wise.com");
        appDomainEntryArr[31] = new AppDomainEntry("com.transferwise.android", "wise.com");
        appDomainEntryArr[32] = new AppDomainEntry("com.square.cash", "cash.app");
        appDomainEntryArr[33] = new AppDomainEntry("com.chime.android", "chime.com");
        appDomainEntryArr[34] = new AppDomainEntry("com.sofi.mobile", "sofi.com");
        appDomainEntryArr[35] = new AppDomainEntry("com.ally.MobileBanking", "ally.com");
        appDomainEntryArr[36] = new AppDomainEntry("com.usaa.mobile.android.usaa", "usaa.com");
        appDomainEntryArr[37] = new AppDomainEntry("com.chase.sig.android", "chase.com");
        appDomainEntryArr[38] = new AppDomainEntry("com.bankofamerica.mobilebanking", "bankofamerica.com");
        appDomainEntryArr[39] = new AppDomainEntry("com.wellsfargo.mobile", "wellsfargo.com");
        appDomainEntryArr[40] = new AppDomainEntry("com.citi.citimobile", "citi.com");
        appDomainEntryArr[41] = new AppDomainEntry("com.redotpay.app", "redotpay.com");
        appDomainEntryArr[42] = new AppDomainEntry("com.amazon.mShop.android.shopping", "amazon.com");
        appDomainEntryArr[43] = new AppDomainEntry("com.amazon.mobile.shopping", "amazon.com");
        appDomainEntryArr[44] = new AppDomainEntry("com.ebay.mobile", "ebay.com");
        appDomainEntryArr[45] = new AppDomainEntry("com.etsy.android", "etsy.com");
        appDomainEntryArr[46] = new AppDomainEntry("com.shopify.mobile", "shopify.com");
        appDomainEntryArr[47] = new AppDomainEntry("com.alibaba.aliexpresshd", "aliexpress.com");
        appDomainEntryArr[48] = new AppDomainEntry("com.contextlogic.wish", "wish.com");
        appDomainEntryArr[49] = new AppDomainEntry("com.walmart.android", "walmart.com");
        appDomainEntryArr[50] = new AppDomainEntry("com.target.ui", "target.com");
        appDomainEntryArr[51] = new AppDomainEntry("com.bestbuy.android", "bestbuy.com");
        appDomainEntryArr[52] = new AppDomainEntry("com.nike.omega", "nike.com");
        appDomainEntryArr[53] = new AppDomainEntry("com.adidas.app", "adidas.com");
        appDomainEntryArr[54] = new AppDomainEntry("com.zara.android", "zara.com");
        appDomainEntryArr[55] = new AppDomainEntry("com.hm.goe", "hm.com");
        appDomainEntryArr[56] = new AppDomainEntry("com.netflix.mediaclient", "netflix.com");
        appDomainEntryArr[57] = new AppDomainEntry("com.spotify.music", "spotify.com");
        appDomainEntryArr[58] = new AppDomainEntry("com.google.android.youtube", "youtube.com");
        appDomainEntryArr[59] = new AppDomainEntry("com.hulu.plus", "hulu.com");
        appDomainEntryArr[60] = new AppDomainEntry("com.disney.disneyplus", "disneyplus.com");
        appDomainEntryArr[61] = new AppDomainEntry("com.hbo.hbonow", "hbo.com");
        appDomainEntryArr[62] = new AppDomainEntry("com.amazon.avod.thirdpartyclient", "primevideo.com");
        appDomainEntryArr[63] = new AppDomainEntry("tv.twitch.android.app", "twitch.tv");
        appDomainEntryArr[64] = new AppDomainEntry("com.kick.android", "kick.com");
        appDomainEntryArr[65] = new AppDomainEntry("com.pandora.android", "pandora.com");
        appDomainEntryArr[66] = new AppDomainEntry("com.soundcloud.android", "soundcloud.com");
        appDomainEntryArr[67] = new AppDomainEntry("fm.last.android", "last.fm");
        appDomainEntryArr[68] = new AppDomainEntry("com.apple.android.music", "music.apple.com");
        appDomainEntryArr[69] = new AppDomainEntry("com.tidal", "tidal.com");
        appDomainEntryArr[70] = new AppDomainEntry("com.valvesoftware.android.steam.community", "steampowered.com");
        appDomainEntryArr[71] = new AppDomainEntry("com.epicgames.portal", "epicgames.com");
        appDomainEntryArr[72] = new AppDomainEntry("com.ea.gp.fifamobile", "ea.com");
        appDomainEntryArr[73] = new AppDomainEntry("com.riotgames.mobile", "riotgames.com");
        appDomainEntryArr[74] = new AppDomainEntry("com.activision.callofduty.shooter", "activision.com");
        appDomainEntryArr[75] = new AppDomainEntry("com.blizzard.messenger", "blizzard.com");
        appDomainEntryArr[76] = new AppDomainEntry("com.playstation.mobilemessenger", "playstation.com");
        appDomainEntryArr[77] = new AppDomainEntry("com.xbox.live.android", "xbox.com");
        appDomainEntryArr[78] = new AppDomainEntry("com.nintendo.znca", "nintendo.com");
        appDomainEntryArr[79] = new AppDomainEntry("com.roblox.client", "roblox.com");
        appDomainEntryArr[80] = new AppDomainEntry("com.mojang.minecraftpe", "minecraft.net");
        appDomainEntryArr[81] = new AppDomainEntry("com.google.android.apps.docs", "drive.google.com");
        appDomainEntryArr[82] = new AppDomainEntry("com.google.android.gm", "gmail.com");
        appDomainEntryArr[83] = new AppDomainEntry("com.microsoft.office.outlook", "outlook.com");
        appDomainEntryArr[84] = new AppDomainEntry("com.dropbox.android", "dropbox.com");
        appDomainEntryArr[85] = new AppDomainEntry("com.box.android", "box.com");
        appDomainEntryArr[86] = new AppDomainEntry("com.evernote", "evernote.com");
        appDomainEntryArr[87] = new AppDomainEntry("com.notion.id", "notion.so");
        appDomainEntryArr[88] = new AppDomainEntry("com.trello", "trello.com");
        appDomainEntryArr[89] = new AppDomainEntry("com.asana.app", "asana.com");
        appDomainEntryArr[90] = new AppDomainEntry("com.atlassian.android.jira.core", "atlassian.com");
        appDomainEntryArr[91] = new AppDomainEntry("com.monday.monday", "monday.com");
        appDomainEntryArr[92] = new AppDomainEntry("com.airtable.android", "airtable.com");
        appDomainEntryArr[93] = new AppDomainEntry("com.todoist", "todoist.com");
        appDomainEntryArr[94] = new AppDomainEntry("com.any.do", "any.do");
        appDomainEntryArr[95] = new AppDomainEntry("com.github.android", "github.com");
        appDomainEntryArr[96] = new AppDomainEntry("com.gitlab.android", "gitlab.com");
        appDomainEntryArr[97] = new AppDomainEntry("com.bitbucket.android", "bitbucket.org");
        appDomainEntryArr[98] = new AppDomainEntry("com.stackoverflow.android", "stackoverflow.com");
        appDomainEntryArr[99] = new AppDomainEntry("com.jetbrains.space", "jetbrains.com");
        appDomainEntryArr[100] = new AppDomainEntry("com.docker.android", "docker.com");
        appDomainEntryArr[101] = new AppDomainEntry("com.heroku.android", "heroku.com");
        appDomainEntryArr[102] = new AppDomainEntry("com.digitalocean.android", "digitalocean.com");
        appDomainEntryArr[103] = new AppDomainEntry("com.amazonaws.mobile", "aws.amazon.com");
        appDomainEntryArr[104] = new AppDomainEntry("com.google.android.apps.cloudconsole", "console.cloud.google.com");
        appDomainEntryArr[105] = new AppDomainEntry("com.microsoft.azure.mobile", "azure.microsoft.com");
        appDomainEntryArr[106] = new AppDomainEntry("com.bitwarden.authenticator", "bitwarden.com");
        appDomainEntryArr[107] = new AppDomainEntry("com.x8bit.bitwarden", "bitwarden.com");
        appDomainEntryArr[108] = new AppDomainEntry("com.authy.authy", "authy.com");
        appDomainEntryArr[109] = new AppDomainEntry("com.google.android.apps.authenticator2", "google.com");
        appDomainEntryArr[110] = new AppDomainEntry("com.microsoft.msa.authenticator", "microsoft.com");
        appDomainEntryArr[111] = new AppDomainEntry("com.lastpass.lpandroid", "lastpass.com");
        appDomainEntryArr[112] = new AppDomainEntry("com.onepassword.android", "1password.com");
        appDomainEntryArr[113] = new AppDomainEntry("com.dashlane", "dashlane.com");
        appDomainEntryArr[114] = new AppDomainEntry("com.keeper.android", "keepersecurity.com");
        appDomainEntryArr[115] = new AppDomainEntry("com.nordpass.android", "nordpass.com");
        appDomainEntryArr[116] = new AppDomainEntry("com.yahoo.mobile.client.android.mail", "yahoo.com");
        appDomainEntryArr[117] = new AppDomainEntry("com.aol.mobile.aolapp", "aol.com");
        appDomainEntryArr[118] = new AppDomainEntry("com.protonmail.android", "proton.me");
        appDomainEntryArr[119] = new AppDomainEntry("com.tutanota.tutanota", "tutanota.com");
        appDomainEntryArr[120] = new AppDomainEntry("com.zoho.mail", "zoho.com");
        appDomainEntryArr[121] = new AppDomainEntry("com.airbnb.android", "airbnb.com");
        appDomainEntryArr[122] = new AppDomainEntry("com.booking", "booking.com");
        appDomainEntryArr[123] = new AppDomainEntry("com.expedia.bookings", "expedia.com");
        appDomainEntryArr[124] = new AppDomainEntry("com.tripadvisor.tripadvisor", "tripadvisor.com");
        appDomainEntryArr[125] = new AppDomainEntry("com.uber.app", "uber.com");
        appDomainEntryArr[126] = new AppDomainEntry("com.lyft.android", "lyft.com");
        appDomainEntryArr[127] = new AppDomainEntry("com.ubercab.eats", "ubereats.com");
        appDomainEntryArr[128] = new AppDomainEntry("com.grubhub.android", "grubhub.com");
        appDomainEntryArr[129] = new AppDomainEntry("com.doordash.android", "doordash.com");
        appDomainEntryArr[130] = new AppDomainEntry("com.medium.reader", "medium.com");
        appDomainEntryArr[131] = new AppDomainEntry("com.nytimes.android", "nytimes.com");
        appDomainEntryArr[132] = new AppDomainEntry("com.washingtonpost.android", "washingtonpost.com");
        appDomainEntryArr[133] = new AppDomainEntry("com.cnn.mobile.android.phone", "cnn.com");
        appDomainEntryArr[134] = new AppDomainEntry("com.bbc.news", "bbc.com");
        appDomainEntryArr[135] = new AppDomainEntry("com.theguardian", "theguardian.com");
        appDomainEntryArr[136] = new AppDomainEntry("com.duolingo", "duolingo.com");
        appDomainEntryArr[137] = new AppDomainEntry("com.coursera.android", "coursera.org");
        appDomainEntryArr[138] = new AppDomainEntry("com.udemy.android", "udemy.com");
        appDomainEntryArr[139] = new AppDomainEntry("com.khanacademy.android", "khanacademy.org");
        appDomainEntryArr[140] = new AppDomainEntry("com.linkedin.android.learning", "linkedin.com/learning");
        appDomainEntryArr[141] = new AppDomainEntry("com.skillshare.Skillshare", "skillshare.com");
        appDomainEntryArr[142] = new AppDomainEntry("com.myfitnesspal.android", "myfitnesspal.com");
        appDomainEntryArr[143] = new AppDomainEntry("com.fitbit.FitbitMobile", "fitbit.com");
        appDomainEntryArr[144] = new AppDomainEntry("com.strava", "strava.com");
        appDomainEntryArr[145] = new AppDomainEntry("com.nike.plusgps", "nike.com");
        appDomainEntryArr[146] = new AppDomainEntry("com.peloton.android", "onepeloton.com");
        APP_TO_DOMAIN = Maps.fromEntries(appDomainEntryArr);
    }

    public final Map<String, String> getAPP_TO_DOMAIN() {
        return APP_TO_DOMAIN;
    }

    public final String getDomain(String packageName) {
        Checks.param(packageName, "packageName");
        return APP_TO_DOMAIN.get(packageName);
    }

    public final boolean isKnownApp(String packageName) {
        Checks.param(packageName, "packageName");
        return APP_TO_DOMAIN.containsKey(packageName);
    }

    public final String extractDomainFromPackage(String packageName) {
        Checks.param(packageName, "packageName");
        String domain = getDomain(packageName);
        if (domain != null) {
            return domain;
        }
        List parts = Strings.split(packageName, new String[]{"."}, 6);
        if (parts.size() < 2) {
            return "";
        }
        // Take the first two package segments (com.example.app -> example.com)
        int iSize = parts.size();
        Collection lastParts;
        if (2 >= iSize) {
            lastParts = Lists.toList(parts);
        } else {
            ArrayList takeLast = new ArrayList(2);
            if (parts instanceof RandomAccess) {
                for (int i = 0; i < 2; i++) {
                    takeLast.add(parts.get(i));
                }
            } else {
                Iterator listIterator = parts.listIterator();
                while (takeLast.size() < 2) {
                    takeLast.add(listIterator.next());
                }
            }
            lastParts = takeLast;
        }
        List reversedParts;
        if (lastParts.size() <= 1) {
            reversedParts = Lists.toList(lastParts);
        } else {
            reversedParts = Lists.mutableCopy(lastParts);
            Collections.reverse(reversedParts);
        }
        String strJoin = Lists.join(reversedParts, ".", null, null, null, 62);
        Pattern patternCompile = Pattern.compile("^[a-z0-9-]+\\.[a-z]{2,}$");
        Checks.value(patternCompile, "compile(...)");
        Checks.param(strJoin, "input");
        return patternCompile.matcher(strJoin).matches() ? strJoin : "";
    }
}
