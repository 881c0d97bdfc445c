/*
 * Maps Android package names to web domains using a fixed table built once when the class loads,
 * plus a fallback that derives a domain from the package name itself. getDomain and isKnownApp are
 * exact, case-sensitive lookups in that table. extractDomainFromPackage tries the table first.
 * Otherwise it reverses the first two dot-separated segments and accepts the result only if it
 * looks like a lowercase name followed by a top-level label. The singleton holds no state of its
 * own, and every member reads the same static map.
 */
package com.syvinix.app.constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AppDomains {
    /**
     * The single shared instance; the private constructor keeps other code from creating more.
     */
    public static final AppDomains INSTANCE = new AppDomains();
    /**
     * Keys are package names and values are domains. Several keys may share one value; both
     * Facebook packages, for example, map to facebook.com.
     */
    private static final Map<String, String> APP_TO_DOMAIN;

    private AppDomains() {
    }

    static {
        // The array length must equal the number of entries, so all 147 slots from index 0 to 146
        // are filled. Adding an entry requires raising the length, because writing past the end
        // throws during static initialization and the class then fails to load.
        Pair[] appDomainEntryArr = new Pair[147];
        appDomainEntryArr[0] = new Pair<>("com.facebook.katana", "facebook.com");
        appDomainEntryArr[1] = new Pair<>("com.facebook.lite", "facebook.com");
        appDomainEntryArr[2] = new Pair<>("com.instagram.android", "instagram.com");
        appDomainEntryArr[3] = new Pair<>("com.twitter.android", "twitter.com");
        appDomainEntryArr[4] = new Pair<>("com.twitter.android.lite", "twitter.com");
        appDomainEntryArr[5] = new Pair<>("com.zhiliaoapp.musically", "tiktok.com");
        appDomainEntryArr[6] = new Pair<>("com.tiktok.tiktok", "tiktok.com");
        appDomainEntryArr[7] = new Pair<>("com.snapchat.android", "snapchat.com");
        // Lookups match whole keys, not prefixes, so the learning package further down needs its
        // own entry rather than inheriting this one.
        appDomainEntryArr[8] = new Pair<>("com.linkedin.android", "linkedin.com");
        appDomainEntryArr[9] = new Pair<>("com.pinterest", "pinterest.com");
        appDomainEntryArr[10] = new Pair<>("com.reddit.frontpage", "reddit.com");
        appDomainEntryArr[11] = new Pair<>("com.tumblr", "tumblr.com");
        appDomainEntryArr[12] = new Pair<>("com.whatsapp", "whatsapp.com");
        appDomainEntryArr[13] = new Pair<>("org.telegram.messenger", "telegram.org");
        appDomainEntryArr[14] = new Pair<>("com.telegram.messenger.web", "telegram.org");
        appDomainEntryArr[15] = new Pair<>("com.discord", "discord.com");
        // The uppercase letter is part of the key; because lookups are case-sensitive, "com.slack"
        // would not match this entry.
        appDomainEntryArr[16] = new Pair<>("com.Slack", "slack.com");
        appDomainEntryArr[17] = new Pair<>("us.zoom.videomeetings", "zoom.us");
        appDomainEntryArr[18] = new Pair<>("com.microsoft.teams", "teams.microsoft.com");
        appDomainEntryArr[19] = new Pair<>("com.skype.raider", "skype.com");
        appDomainEntryArr[20] = new Pair<>("com.viber.voip", "viber.com");
        appDomainEntryArr[21] = new Pair<>("jp.naver.line.android", "line.me");
        appDomainEntryArr[22] = new Pair<>("com.imo.android.imoim", "imo.im");
        appDomainEntryArr[23] = new Pair<>("com.paypal.android.p2pmobile", "paypal.com");
        appDomainEntryArr[24] = new Pair<>("com.venmo", "venmo.com");
        appDomainEntryArr[25] = new Pair<>("com.coinbase.android", "coinbase.com");
        appDomainEntryArr[26] = new Pair<>("com.binance.dev", "binance.com");
        appDomainEntryArr[27] = new Pair<>("com.kraken.trade", "kraken.com");
        appDomainEntryArr[28] = new Pair<>("com.robinhood.android", "robinhood.com");
        appDomainEntryArr[29] = new Pair<>("com.revolut.revolut", "revolut.com");
        appDomainEntryArr[30] = new Pair<>("com.wise.android", "wise.com");
        appDomainEntryArr[31] = new Pair<>("com.transferwise.android", "wise.com");
        appDomainEntryArr[32] = new Pair<>("com.square.cash", "cash.app");
        appDomainEntryArr[33] = new Pair<>("com.chime.android", "chime.com");
        appDomainEntryArr[34] = new Pair<>("com.sofi.mobile", "sofi.com");
        appDomainEntryArr[35] = new Pair<>("com.ally.MobileBanking", "ally.com");
        appDomainEntryArr[36] = new Pair<>("com.usaa.mobile.android.usaa", "usaa.com");
        appDomainEntryArr[37] = new Pair<>("com.chase.sig.android", "chase.com");
        appDomainEntryArr[38] = new Pair<>("com.bankofamerica.mobilebanking", "bankofamerica.com");
        appDomainEntryArr[39] = new Pair<>("com.wellsfargo.mobile", "wellsfargo.com");
        appDomainEntryArr[40] = new Pair<>("com.citi.citimobile", "citi.com");
        appDomainEntryArr[41] = new Pair<>("com.redotpay.app", "redotpay.com");
        appDomainEntryArr[42] = new Pair<>("com.amazon.mShop.android.shopping", "amazon.com");
        // A second Amazon shopping package resolves to the same domain as the entry above.
        appDomainEntryArr[43] = new Pair<>("com.amazon.mobile.shopping", "amazon.com");
        appDomainEntryArr[44] = new Pair<>("com.ebay.mobile", "ebay.com");
        appDomainEntryArr[45] = new Pair<>("com.etsy.android", "etsy.com");
        appDomainEntryArr[46] = new Pair<>("com.shopify.mobile", "shopify.com");
        appDomainEntryArr[47] = new Pair<>("com.alibaba.aliexpresshd", "aliexpress.com");
        appDomainEntryArr[48] = new Pair<>("com.contextlogic.wish", "wish.com");
        appDomainEntryArr[49] = new Pair<>("com.walmart.android", "walmart.com");
        appDomainEntryArr[50] = new Pair<>("com.target.ui", "target.com");
        appDomainEntryArr[51] = new Pair<>("com.bestbuy.android", "bestbuy.com");
        appDomainEntryArr[52] = new Pair<>("com.nike.omega", "nike.com");
        appDomainEntryArr[53] = new Pair<>("com.adidas.app", "adidas.com");
        appDomainEntryArr[54] = new Pair<>("com.zara.android", "zara.com");
        appDomainEntryArr[55] = new Pair<>("com.hm.goe", "hm.com");
        appDomainEntryArr[56] = new Pair<>("com.netflix.mediaclient", "netflix.com");
        appDomainEntryArr[57] = new Pair<>("com.spotify.music", "spotify.com");
        appDomainEntryArr[58] = new Pair<>("com.google.android.youtube", "youtube.com");
        appDomainEntryArr[59] = new Pair<>("com.hulu.plus", "hulu.com");
        appDomainEntryArr[60] = new Pair<>("com.disney.disneyplus", "disneyplus.com");
        appDomainEntryArr[61] = new Pair<>("com.hbo.hbonow", "hbo.com");
        appDomainEntryArr[62] = new Pair<>("com.amazon.avod.thirdpartyclient", "primevideo.com");
        appDomainEntryArr[63] = new Pair<>("tv.twitch.android.app", "twitch.tv");
        appDomainEntryArr[64] = new Pair<>("com.kick.android", "kick.com");
        appDomainEntryArr[65] = new Pair<>("com.pandora.android", "pandora.com");
        appDomainEntryArr[66] = new Pair<>("com.soundcloud.android", "soundcloud.com");
        appDomainEntryArr[67] = new Pair<>("fm.last.android", "last.fm");
        appDomainEntryArr[68] = new Pair<>("com.apple.android.music", "music.apple.com");
        appDomainEntryArr[69] = new Pair<>("com.tidal", "tidal.com");
        appDomainEntryArr[70] = new Pair<>("com.valvesoftware.android.steam.community", "steampowered.com");
        appDomainEntryArr[71] = new Pair<>("com.epicgames.portal", "epicgames.com");
        appDomainEntryArr[72] = new Pair<>("com.ea.gp.fifamobile", "ea.com");
        appDomainEntryArr[73] = new Pair<>("com.riotgames.mobile", "riotgames.com");
        appDomainEntryArr[74] = new Pair<>("com.activision.callofduty.shooter", "activision.com");
        appDomainEntryArr[75] = new Pair<>("com.blizzard.messenger", "blizzard.com");
        appDomainEntryArr[76] = new Pair<>("com.playstation.mobilemessenger", "playstation.com");
        appDomainEntryArr[77] = new Pair<>("com.xbox.live.android", "xbox.com");
        appDomainEntryArr[78] = new Pair<>("com.nintendo.znca", "nintendo.com");
        appDomainEntryArr[79] = new Pair<>("com.roblox.client", "roblox.com");
        appDomainEntryArr[80] = new Pair<>("com.mojang.minecraftpe", "minecraft.net");
        appDomainEntryArr[81] = new Pair<>("com.google.android.apps.docs", "drive.google.com");
        appDomainEntryArr[82] = new Pair<>("com.google.android.gm", "gmail.com");
        appDomainEntryArr[83] = new Pair<>("com.microsoft.office.outlook", "outlook.com");
        appDomainEntryArr[84] = new Pair<>("com.dropbox.android", "dropbox.com");
        appDomainEntryArr[85] = new Pair<>("com.box.android", "box.com");
        appDomainEntryArr[86] = new Pair<>("com.evernote", "evernote.com");
        appDomainEntryArr[87] = new Pair<>("com.notion.id", "notion.so");
        appDomainEntryArr[88] = new Pair<>("com.trello", "trello.com");
        appDomainEntryArr[89] = new Pair<>("com.asana.app", "asana.com");
        appDomainEntryArr[90] = new Pair<>("com.atlassian.android.jira.core", "atlassian.com");
        appDomainEntryArr[91] = new Pair<>("com.monday.monday", "monday.com");
        appDomainEntryArr[92] = new Pair<>("com.airtable.android", "airtable.com");
        appDomainEntryArr[93] = new Pair<>("com.todoist", "todoist.com");
        appDomainEntryArr[94] = new Pair<>("com.any.do", "any.do");
        appDomainEntryArr[95] = new Pair<>("com.github.android", "github.com");
        appDomainEntryArr[96] = new Pair<>("com.gitlab.android", "gitlab.com");
        appDomainEntryArr[97] = new Pair<>("com.bitbucket.android", "bitbucket.org");
        appDomainEntryArr[98] = new Pair<>("com.stackoverflow.android", "stackoverflow.com");
        appDomainEntryArr[99] = new Pair<>("com.jetbrains.space", "jetbrains.com");
        appDomainEntryArr[100] = new Pair<>("com.docker.android", "docker.com");
        appDomainEntryArr[101] = new Pair<>("com.heroku.android", "heroku.com");
        appDomainEntryArr[102] = new Pair<>("com.digitalocean.android", "digitalocean.com");
        appDomainEntryArr[103] = new Pair<>("com.amazonaws.mobile", "aws.amazon.com");
        appDomainEntryArr[104] = new Pair<>("com.google.android.apps.cloudconsole", "console.cloud.google.com");
        appDomainEntryArr[105] = new Pair<>("com.microsoft.azure.mobile", "azure.microsoft.com");
        appDomainEntryArr[106] = new Pair<>("com.bitwarden.authenticator", "bitwarden.com");
        appDomainEntryArr[107] = new Pair<>("com.x8bit.bitwarden", "bitwarden.com");
        appDomainEntryArr[108] = new Pair<>("com.authy.authy", "authy.com");
        appDomainEntryArr[109] = new Pair<>("com.google.android.apps.authenticator2", "google.com");
        appDomainEntryArr[110] = new Pair<>("com.microsoft.msa.authenticator", "microsoft.com");
        appDomainEntryArr[111] = new Pair<>("com.lastpass.lpandroid", "lastpass.com");
        appDomainEntryArr[112] = new Pair<>("com.onepassword.android", "1password.com");
        appDomainEntryArr[113] = new Pair<>("com.dashlane", "dashlane.com");
        appDomainEntryArr[114] = new Pair<>("com.keeper.android", "keepersecurity.com");
        appDomainEntryArr[115] = new Pair<>("com.nordpass.android", "nordpass.com");
        appDomainEntryArr[116] = new Pair<>("com.yahoo.mobile.client.android.mail", "yahoo.com");
        appDomainEntryArr[117] = new Pair<>("com.aol.mobile.aolapp", "aol.com");
        appDomainEntryArr[118] = new Pair<>("com.protonmail.android", "proton.me");
        appDomainEntryArr[119] = new Pair<>("com.tutanota.tutanota", "tutanota.com");
        appDomainEntryArr[120] = new Pair<>("com.zoho.mail", "zoho.com");
        appDomainEntryArr[121] = new Pair<>("com.airbnb.android", "airbnb.com");
        appDomainEntryArr[122] = new Pair<>("com.booking", "booking.com");
        appDomainEntryArr[123] = new Pair<>("com.expedia.bookings", "expedia.com");
        appDomainEntryArr[124] = new Pair<>("com.tripadvisor.tripadvisor", "tripadvisor.com");
        appDomainEntryArr[125] = new Pair<>("com.uber.app", "uber.com");
        appDomainEntryArr[126] = new Pair<>("com.lyft.android", "lyft.com");
        appDomainEntryArr[127] = new Pair<>("com.ubercab.eats", "ubereats.com");
        appDomainEntryArr[128] = new Pair<>("com.grubhub.android", "grubhub.com");
        appDomainEntryArr[129] = new Pair<>("com.doordash.android", "doordash.com");
        appDomainEntryArr[130] = new Pair<>("com.medium.reader", "medium.com");
        appDomainEntryArr[131] = new Pair<>("com.nytimes.android", "nytimes.com");
        appDomainEntryArr[132] = new Pair<>("com.washingtonpost.android", "washingtonpost.com");
        appDomainEntryArr[133] = new Pair<>("com.cnn.mobile.android.phone", "cnn.com");
        appDomainEntryArr[134] = new Pair<>("com.bbc.news", "bbc.com");
        appDomainEntryArr[135] = new Pair<>("com.theguardian", "theguardian.com");
        appDomainEntryArr[136] = new Pair<>("com.duolingo", "duolingo.com");
        appDomainEntryArr[137] = new Pair<>("com.coursera.android", "coursera.org");
        appDomainEntryArr[138] = new Pair<>("com.udemy.android", "udemy.com");
        appDomainEntryArr[139] = new Pair<>("com.khanacademy.android", "khanacademy.org");
        // This value carries a path after the host. Table hits skip the pattern check, so
        // getDomain and extractDomainFromPackage both return it unchanged.
        appDomainEntryArr[140] = new Pair<>("com.linkedin.android.learning", "linkedin.com/learning");
        appDomainEntryArr[141] = new Pair<>("com.skillshare.Skillshare", "skillshare.com");
        appDomainEntryArr[142] = new Pair<>("com.myfitnesspal.android", "myfitnesspal.com");
        appDomainEntryArr[143] = new Pair<>("com.fitbit.FitbitMobile", "fitbit.com");
        appDomainEntryArr[144] = new Pair<>("com.strava", "strava.com");
        appDomainEntryArr[145] = new Pair<>("com.nike.plusgps", "nike.com");
        appDomainEntryArr[146] = new Pair<>("com.peloton.android", "onepeloton.com");
        // Kotlin's mapOf keeps the value from the last pair when keys repeat, so a duplicated
        // package name would replace an earlier entry without any error.
        APP_TO_DOMAIN = MapsKt.mapOf(appDomainEntryArr);
    }

    /**
     * Returns the shared static map instance itself rather than a separate map.
     */
    public final Map<String, String> getAPP_TO_DOMAIN() {
        return APP_TO_DOMAIN;
    }

    public final String getDomain(String packageName) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        // Returns null when the package is not a key, for example "com.example.app".
        return APP_TO_DOMAIN.get(packageName);
    }

    public final boolean isKnownApp(String packageName) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        // True only for an exact key match; "com.Slack" is known, but "com.slack" is not.
        return APP_TO_DOMAIN.containsKey(packageName);
    }

    /**
     * Table hit first, then the fallback. Worked example: "com.example.app" is not a key, so it
     * splits into [com, example, app]. The first two parts, [com, example], are reversed to
     * [example, com] and joined as "example.com", which matches the pattern and is returned.
     */
    public final String extractDomainFromPackage(String packageName) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        String domain = getDomain(packageName);
        // A table hit is returned as stored, without the pattern check the fallback result must
        // pass.
        if (domain != null) {
            return domain;
        }
        // The limit of 0 means no limit on the number of parts. The input "" yields a single empty
        // part, and "single" yields one part, so both return "" at the next check.
        List parts = StringsKt.split(packageName, new String[]{"."}, false, 0);
        // Fewer than two segments cannot form name plus top-level label, so there is no dot to
        // reverse around.
        if (parts.size() < 2) {
            return "";
        }
        // Take the first two package segments (com.example.app -> example.com)
        Collection firstTwoParts;
        // With exactly two parts, such as "org.telegram", the whole list is copied instead of
        // sliced.
        if (2 >= parts.size()) {
            firstTwoParts = CollectionsKt.toList(parts);
        } else {
            ArrayList firstTwo = new ArrayList(2);
            // Index access is used when the list supports fast random access; otherwise an
            // iterator reads the first two items. Both paths collect the same two elements in
            // order.
            if (parts instanceof RandomAccess) {
                for (int i = 0; i < 2; i++) {
                    firstTwo.add(parts.get(i));
                }
            } else {
                Iterator listIterator = parts.listIterator();
                // Safe to call next twice because parts has more than two elements on this branch.
                while (firstTwo.size() < 2) {
                    firstTwo.add(listIterator.next());
                }
            }
            firstTwoParts = firstTwo;
        }
        List reversedParts;
        // The reversal turns package order (top-level label first) into domain order (name first):
        // [org, telegram] becomes [telegram, org].
        if (firstTwoParts.size() <= 1) {
            reversedParts = CollectionsKt.toList(firstTwoParts);
        } else {
            reversedParts = CollectionsKt.toMutableList(firstTwoParts);
            Collections.reverse(reversedParts);
        }
        // A limit of -1 means no truncation, so the "..." marker is never added; parts are joined
        // with ".", with no prefix or postfix.
        String strJoin = CollectionsKt.joinToString(reversedParts, ".", "", "", -1, "...", null);
        // The name must be lowercase letters, digits or hyphens, followed by a dot and a top-level
        // label of at least two lowercase letters. Exactly one dot is allowed.
        Pattern patternCompile = Pattern.compile("^[a-z0-9-]+\\.[a-z]{2,}$");
        Intrinsics.checkNotNullExpressionValue(patternCompile, "compile(...)");
        Intrinsics.checkNotNullParameter(strJoin, "input");
        // Results that fail the pattern become "". For example, "a.b" yields "b.a", whose
        // one-letter label fails; "com.Example" yields "Example.com", which has uppercase;
        // "org.telegram" yields "telegram.org", which passes.
        return patternCompile.matcher(strJoin).matches() ? strJoin : "";
    }
}
