/*
 * Sends screen views and events to Google Analytics through a single Tracker owned by an eagerly
 * created singleton. The private constructor runs when the class is first initialized. It takes
 * the GoogleAnalytics instance from Application.getContext() and creates the tracker with
 * advertising ID collection on, so that context must be ready before any code touches this class.
 * Callers get the instance from getSharedManager and pass the string constants below as screen
 * names or event actions. sendAnalyticsProcessWithType picks the event category from a
 * BBAnalyticsProcessType, while sendSpotifyAnalytics and sendAnalyticsEvent set it directly, and
 * all send methods share the one tracker field.
 */
package com.belvevia.Babylon.manager;

import com.belvevia.Babylon.Application;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Cannot be instantiated from outside; the only instance is the static analyticsManager field,
 * which getSharedManager returns.
 */
public class AnalyticsManager {

    // Enums
    public enum BBAnalyticsProcessType {

        // Criticals
        BBAnalyticsProcessTypeScreenChangeHome,
        /**
         * ScreenChangeHome, ScreenChangeRightMenu and ScreenChangeOther reach separate branches in
         * sendAnalyticsProcessWithType but build identical hits, so only the action string tells
         * them apart in the sent data.
         */
        BBAnalyticsProcessTypeScreenChangeRightMenu,
        BBAnalyticsProcessTypeScreenChangeOther,

        /**
         * Each of these types maps to its own fixed event category in
         * sendAnalyticsProcessWithType, while the label is the same for all of them.
         */
        BBAnalyticsProcessTypeEventFilterChange,
        BBAnalyticsProcessTypeRadio,
        BBAnalyticsProcessTypeShareSuccess,
        BBAnalyticsProcessTypeShareAbort,
        BBAnalyticsProcessTypeShareUnknown,
        BBAnalyticsProcessTypeAccount,

        // Others
        BBAnalyticsProcessTypeOther
    }

    // Static Private Defines
    private static AnalyticsManager analyticsManager      = new AnalyticsManager();
    /**
     * Assigned only in the private constructor and read by every send method; no method here
     * replaces it.
     */
    private Tracker                 tracker               = null;

    // Screens
    public static final String BBAnalyticsScreenIntro            = "ekran_intro";
    /**
     * Screen name constants are meant for sendAnalyticsScreenName; no method inside this class
     * references them itself.
     */
    public static final String BBAnalyticsScreenHome             = "ekran_ana";
    public static final String BBAnalyticsScreenEvents           = "ekran_tum_etkinlikler";
    public static final String BBAnalyticsScreenEventDetailCategory = "etkinlik_detayi";
    public static final String BBAnalyticsScreenEventDetail      = "ekran_etkinlik_detay";
    public static final String BBAnalyticsScreenCampaigns        = "ekran_kampanyalar";
    public static final String BBAnalyticsScreenCampaignDetail   = "ekran_kampanya_detay";
    public static final String BBAnalyticsScreenVenues           = "ekran_mekanlar";
    public static final String BBAnalyticsScreenVenueDetail      = "ekran_mekan_detay";
    public static final String BBAnalyticsScreenVenueMap         = "ekran_mekan_harita";
    public static final String BBAnalyticsScreenNews             = "ekran_kesfet";
    public static final String BBAnalyticsScreenNewsDetail       = "ekran_kesfet_detay";
    public static final String BBAnalyticsScreenCalendar         = "ekran_takvimim";
    public static final String BBAnalyticsScreenFriends          = "ekran_arkadaslarim";
    public static final String BBAnalyticsScreenStaticPage       = "ekran_statik_sayfa";
    public static final String BBAnalyticsScreenReadTicket       = "ekran_bilet_okut";
    public static final String BBAnalyticsScreenChooseEvent      = "ekran_okutulacak_bilet_secimi";
    public static final String BBAnalyticsScreenRadio            = "ekran_radyo";
    public static final String BBAnalyticsScreenViewBarcode      = "ekran_barkod";

    /**
     * Account-related screens, sent through the same sendAnalyticsScreenName path as the ones
     * above.
     */
    public static final String BBAnalyticsScreenLogin            = "ekran_giris_yap";
    public static final String BBAnalyticsScreenRegister         = "ekran_kayit_ol";
    public static final String BBAnalyticsScreenLostPassword     = "ekran_sifremi_unuttum";
    public static final String BBAnalyticsScreenProfile          = "ekran_profil";
    public static final String BBAnalyticsScreenNotifications    = "ekran_bildirimler";
    public static final String BBAnalyticsScreenInfo             = "ekran_info";

    // Process
    public static final String BBAnalyticsProcessGoToHomeFromRightMenu                  = "menuden_ana_ekrana_gecildi";
    /**
     * Process constants become the event action in sendAnalyticsProcessWithType; the caller
     * chooses the matching BBAnalyticsProcessType, since nothing here links a constant to a type.
     */
    public static final String BBAnalyticsProcessGoToEventsFromHome                     = "ana_ekrandan_etkinliklere_gecildi";
    public static final String BBAnalyticsProcessGoToEventsFromRightMenu                = "menuden_etkinliklere_gecildi";
    public static final String BBAnalyticsProcessGoToEventDetailFromHome                = "ana_ekrandan_etkinlik_detayina_gecildi";
    public static final String BBAnalyticsProcessGoToEventDetailFromEvents              = "etkinliklerden_etkinlik_detayina_gecildi";
    public static final String BBAnalyticsProcessGoToCalendarFromHome                   = "ana_ekrandan_takvimime_gecildi";
    public static final String BBAnalyticsProcessGoToCalendarFromRightMenu              = "menuden_takvimime_gecildi";
    public static final String BBAnalyticsProcessGoToCampaignsFromHome                  = "ana_ekrandan_kampanyalara_gecildi";
    public static final String BBAnalyticsProcessGoToCampaignsFromRightMenu             = "menuden_kampanyalara_gecildi";
    public static final String BBAnalyticsProcessGoToCampaignDetailFromCampaigns        = "kampanyalardan_kampanya_detayina_gecildi";
    public static final String BBAnalyticsProcessGoToFriendsFromHome                    = "ana_ekrandan_arkadaslarima_gecildi";
    public static final String BBAnalyticsProcessGoToFriendsFromRightMenu               = "menuden_arkadaslarima_gecildi";
    public static final String BBAnalyticsProcessGoToVenuesFromHome                     = "ana_ekrandan_mekanlara_gecildi";
    public static final String BBAnalyticsProcessGoToVenuesFromRightMenu                = "menuden_mekanlara_gecildi";
    public static final String BBAnalyticsProcessGoToVenueDetailFromVenues              = "mekanlardan_mekan_detaya_gecildi";
    public static final String BBAnalyticsProcessGoToNewsFromHome                       = "ana_ekrandan_kesfete_gecildi";
    public static final String BBAnalyticsProcessGoToNewsFromRightMenu                  = "menuden_kesfete_gecildi";
    public static final String BBAnalyticsProcessGoToNewsDetailFromNews                 = "kesfetten_kesfet_detaya_gecildi";

    public static final String BBAnalyticsProcessGoToViewBarcodeFromHome                = "ana_ekrandan_barkod_ekranına_gecildi";
    public static final String BBAnalyticsProcessGoToViewBarcodeFromRightMenu           = "menuden_barkod_ekranına_gecildi";
    public static final String BBAnalyticsProcessGoToShowBarcodeFromCampaignDetail      = "kampanya_detayindan_barkoda_gecildi";

    public static final String BBAnalyticsProcessGoToReadTicketFromHome                 = "ana_ekrandan_bilet_okuta_gecildi";
    public static final String BBAnalyticsProcessGoToReadTicketFromRightMenu            = "menuden_bilet_okuta_gecildi";
    public static final String BBAnalyticsProcessGoToReadTicketFromEventDetail          = "etkinlik_detayindan_bilet_okuta_gecildi";

    public static final String BBAnalyticsProcessGoToVenueDetailFromEventDetail         = "etkinlik_detayindan_mekan_detayina_gecildi";
    public static final String BBAnalyticsProcessGoToVenueMapFromVenueDetail            = "mekan_detayindan_mekan_haritasina_gecildi";
    public static final String BBAnalyticsProcessShareVenueFromVenueDetail              = "mekani_mekan_detayi_ekranindan_paylas";
    public static final String BBAnalyticsProcessGoToVenueWebPageFromVenueDetail        = "mekan_detayindan_mekan_web_sayfasina_gecildi";
    public static final String BBAnalyticsProcessGoToVenueDirectionsFromVenueMap        = "mekan_haritasindan_harita_yonlendirmesine_gecildi";

    public static final String BBAnalyticsProcessGoToBuyTicketFromEventDetail           = "etkinlik_detayindan_bilet_satin_ala_gecildi";
    public static final String BBAnalyticsProcessShareEventFromEventDetail              = "etkinligi_etkinlik_detayi_ekranindan_paylas";
    public static final String BBAnalyticsProcessEventAddedToCalendar                   = "etkinlik_takvime_eklendi";
    public static final String BBAnalyticsProcessEventRemovedFromCalendar               = "etkinlik_takvimden_cikarildi";
    public static final String BBAnalyticsProcessGoToRelatedEventDetailFromEventDetail  = "etkinlik_detayindan_benzer?etkinlik_detayina_gecildi";
    public static final String BBAnalyticsProcessShareNewsDetail                        = "kesfet_detayini_paylas";
    public static final String BBAnalyticsProcessShareApplicationFromCalendar           = "uygulamayi_takvimim_ekranindan_paylas";
    public static final String BBAnalyticsProcessShareApplicationFromFriends            = "uygulamayi_arkadaslarim_ekranindan_paylas";
    public static final String BBAnalyticsProcessEventFilterCleaned                     = "etkinlik_filtresi_temizlendi";
    public static final String BBAnalyticsProcessEventFilterFiltered                    = "etkinlik_filtresi_kullanildi";
    public static final String BBAnalyticsProcessEventFilterOpened                      = "etkinlik_filtresi_acildi";
    public static final String BBAnalyticsProcessEventFilterClosed                      = "etkinlik_filtresi_kapatildi";
    /**
     * FirstTime and the plain variant are separate actions, so the caller must decide which one
     * applies; this class keeps no record of earlier opens.
     */
    public static final String BBAnalyticsProcessGoToRadioFromHome                      = "radyo_ekrani_acildi";
    public static final String BBAnalyticsProcessGoToRadioFromHomeFirstTime             = "radyo_ekrani_ilk_kez_acildi";
    public static final String BBAnalyticsProcessCloseRadioFromHome                     = "radyo_ekrani_kapatildi";
    public static final String BBAnalyticsProcessRadioStarted                           = "radyo_calmaya_basladi";
    public static final String BBAnalyticsProcessRadioStopped                           = "radyo_durduruldu";
    public static final String BBAnalyticsProcessRadioPlayedFor                         = "radyo_calma_suresi";
    public static final String BBAnalyticsProcessShareRadioProgramFromRadio             = "radyo_programini_paylas";
    public static final String BBAnalyticsProcessShareRadioSongFromRadioState1          = "su_an_calan_sarkiyi_tam_ekrandan_paylas";
    public static final String BBAnalyticsProcessShareRadioSongFromRadioState2          = "su_an_calan_sarkiyi_kucuk_ekrandan_paylas";
    /**
     * Sent with BBAnalyticsProcessTypeAccount these land under the Kullanıcı category; with any
     * other type they land elsewhere, because the type alone chooses the category.
     */
    public static final String BBAnalyticsProcessAccountUserRegistered                  = "kullanici_kayit_oldu";
    public static final String BBAnalyticsProcessAccountUserLoginedWithEmail            = "kullanici_email_ile_giris_yapti";
    public static final String BBAnalyticsProcessAccountUserLoginedWithFacebook         = "kullanici_facebook_ile_giris_yapti";
    public static final String BBAnalyticsProcessAccountUserForgottenPassword           = "kullaniciya_sifre_yenileme_emaili_gonderildi";

    // Process Extensions
    public static final String BBAnalyticsBuyTicketCategory                             = "bilet_al";
    /**
     * No method here uses these category strings; sendAnalyticsEvent is the only method that
     * accepts a caller-supplied category.
     */
    public static final String BBAnalyticsAddToCalendarCategory                         = "takvime_ekle";
    public static final String BBAnalyticsRemoveFromCalendarCategory                    = "takvimden_cikar";
    public static final String BBAnalyticsShareEventCategory                            = "paylas_etkinlik";
    public static final String BBAnalyticsShareSongCategory                             = "paylas_sarki";
    public static final String BBAnalyticsShareArtistCategory                           = "paylas_sanatci";

    // Spotify Playlist
    public static final String BBAnalyticsSpotify                                       = "Spotify";
    /**
     * Passed to sendSpotifyAnalytics as the action. The category sent there is BBAnalyticsSpotify.
     */
    public static final String BBAnalyticsSpotifySongAdded                              = "spotify_basari_sarki_playliste_eklendi";
    /**
     * The error actions share the BBAnalyticsSpotify category and the fixed label with the success
     * action, so only the action string separates success from each kind of failure.
     */
    public static final String BBAnalyticsSpotifyErrorCantFindSong                      = "spotify_hata_sarki_bulunamadi";
    public static final String BBAnalyticsSpotifyErrorCantAddTrack                      = "spotify_hata_track_eklenemedi";
    public static final String BBAnalyticsSpotifyErrorCantFindPlaylists                 = "spotify_hata_playlistler_alinamadi";
    public static final String BBAnalyticsSpotifyErrorCantCreatePlaylist                = "spotify_hata_playlist_olusturulamadi";
    public static final String BBAnalyticsSpotifyErrorConnection                        = "spotify_hata_baglanti_hatasi";
    public static final String BBAnalyticsSpotifyErrorOther                             = "spotify_hata_diger";


    // Public Methods


    public static AnalyticsManager getSharedManager() {
        // Returns the instance built during class initialization, so every caller gets the same
        // object and the same tracker.
        return analyticsManager;
    }

    // Screen Name Analytics

    public void sendAnalyticsScreenName(String screenName) {
        // The screen name is set on the tracker before the ScreenView hit is built, because the
        // built hit carries no name of its own. The tracker also keeps this name for later hits,
        // including the events from the other methods.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    // Process Analytics

    public void sendAnalyticsProcessWithType(String processName, BBAnalyticsProcessType processType) {

        // Picks the category by comparing processType against each enum value in turn; the action
        // is processName and the label is the same string in every branch. For example,
        // (BBAnalyticsProcessGoToEventsFromHome, BBAnalyticsProcessTypeScreenChangeHome) sends
        // category Ekran_Degisimi with action ana_ekrandan_etkinliklere_gecildi. A null
        // processType matches no branch, so nothing is sent.
        if (processType == BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeHome) {

            tracker.send(new HitBuilders.EventBuilder().setCategory("Ekran_Degisimi").setAction(processName).setLabel("Değişti").build());

        } else if (processType == BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeRightMenu) {

            tracker.send(new HitBuilders.EventBuilder().setCategory("Ekran_Degisimi").setAction(processName).setLabel("Değişti").build());

        } else if (processType == BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeOther) {

            tracker.send(new HitBuilders.EventBuilder().setCategory("Ekran_Degisimi").setAction(processName).setLabel("Değişti").build());

        } else if (processType == BBAnalyticsProcessType.BBAnalyticsProcessTypeEventFilterChange) {

            // When sent with BBAnalyticsProcessTypeEventFilterChange, the opened, closed, used and
            // cleaned filter actions all fall under this one category.
            tracker.send(new HitBuilders.EventBuilder().setCategory("Etkinlik_Filtresi").setAction(processName).setLabel("Değişti").build());

        } else if (processType == BBAnalyticsProcessType.BBAnalyticsProcessTypeRadio) {

            tracker.send(new HitBuilders.EventBuilder().setCategory("Radyo").setAction(processName).setLabel("Değişti").build());

        } else if (processType == BBAnalyticsProcessType.BBAnalyticsProcessTypeShareSuccess) {

            // The three share types differ only in category, so the same share action can be
            // recorded as succeeded, aborted or of unknown outcome.
            tracker.send(new HitBuilders.EventBuilder().setCategory("Paylas_Basarili").setAction(processName).setLabel("Değişti").build());

        } else if (processType == BBAnalyticsProcessType.BBAnalyticsProcessTypeShareAbort) {

            tracker.send(new HitBuilders.EventBuilder().setCategory("Paylas_İptal").setAction(processName).setLabel("Değişti").build());

        } else if (processType == BBAnalyticsProcessType.BBAnalyticsProcessTypeShareUnknown) {

            tracker.send(new HitBuilders.EventBuilder().setCategory("Paylas_Bilinmiyor").setAction(processName).setLabel("Değişti").build());

        } else if (processType == BBAnalyticsProcessType.BBAnalyticsProcessTypeAccount) {

            tracker.send(new HitBuilders.EventBuilder().setCategory("Kullanıcı").setAction(processName).setLabel("Değişti").build());

        } else if (processType == BBAnalyticsProcessType.BBAnalyticsProcessTypeOther) {

            // Reached only when the caller passes BBAnalyticsProcessTypeOther; other type values
            // do not fall through to this branch.
            tracker.send(new HitBuilders.EventBuilder().setCategory("Diger").setAction(processName).setLabel("Değişti").build());

        }

    }

    // Radio Played For Information Analytics (sends nothing)
    public void sendAnalyticsRadioPlayedForInfo(int second) {
    }

    // Spotify Analytics
    public void sendSpotifyAnalytics(String analyticsType) {
        // analyticsType is sent unchanged as the action, with no null check, unlike the label
        // handling in sendAnalyticsEvent.
        tracker.send(new HitBuilders.EventBuilder().setCategory(BBAnalyticsSpotify).setAction(analyticsType).setLabel("Code").build());
    }

    // Custom
    public void sendAnalyticsEvent(String category, String action, String label)
    {
        // A null label is replaced with an empty string before the hit is built; category and
        // action are passed through unchecked.
        if (label == null)
            label = "";

        // Builds and sends one event hit per call, so repeated calls with identical arguments send
        // duplicate hits.
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }


    /**
     * Runs once, from the static field initializer, so a failure here surfaces as a class
     * initialization error the first time AnalyticsManager is used.
     */
    private AnalyticsManager() {

        // Depends on Application.getContext() returning a usable context at the moment the class
        // is initialized.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(Application.getContext());
        this.tracker = analytics.newTracker("UA-00000000-0");
        // Turns on advertising ID collection for every hit this tracker sends afterwards,
        // including screen views and events from all methods above.
        tracker.enableAdvertisingIdCollection(true);

    }
}
