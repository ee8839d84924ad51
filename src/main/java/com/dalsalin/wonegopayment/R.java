package com.dalsalin.wonegopayment;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {}
        public static int overlay_payment_qr = 2131427434;
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int dialog_razorpay_checkout = 2131427374;
    }

    public static final class id {
        private id() {}
        public static int tvOverlayAppBadge = 2131231253;
        public static int tvOverlaySubtitle = 2131231254;
        public static int tvOverlayAmount = 2131231252;
        public static int ivQrCode = 2131230973;
        public static int btnCloseOverlay = 2131230818;
        public static int tvPaymentStatus = 2131231255;
        public static int layoutBottomNav = 2131230978;
        public static int layoutMain = 2131230979;
        public static int tvHeaderTitle = 2131231247;
        public static int tvHeaderSubtitle = 2131231246;
        public static int tabWallet = 2131231187;
        public static int tabTrips = 2131231186;
        public static int tabSettings = 2131231185;
        public static int etManualAmount = 2131230922;
        public static int btnGenerateQr = 2131230825;
        public static int btnCollectCash = 2131230819;
        public static int tvCollectPaymentTitle = 2131231240;
        public static int tvCashDepositBanner = 2131231239;
        public static int switchTamil = 2131231183;
        public static int ivLoginLogo = 2131230972;
        public static int etLoginPin = 2131230921;
        public static int btnLogin = 2131230826;
        public static int etLoginDriverName = 2131230920;
        public static int etLoginDriverId = 2131230919;
        public static int webRazorpayCheckout = 2131231283;
        public static int tvRzpDlgAmount = 2131231257;
        public static int tvRzpDlgStatus = 2131231258;
        public static int btnWebCancel = 2131230834;
        public static int btnWebMarkCash = 2131230835;
        public static int tvRzpDlgTitle = 2131231259;
        public static int btnRefreshSummary = 2131230833;
        public static int tvShiftBadge = 2131231260;
        public static int tvDriverAvatar = 2131231243;
        public static int tvDriverHeader = 2131231244;
        public static int tvDriverSub = 2131231245;
        public static int tvAccountInfoBody = 2131231237;
        public static int tvAccountInfoTitle = 2131231238;
        public static int tvMetricUpiLabel = 2131231251;
        public static int tvMetricCashLabel = 2131231249;
        public static int tvMetricTripsLabel = 2131231250;
        public static int tvTodayCash = 2131231261;
        public static int tvTodayEarningsLabel = 2131231262;
        public static int tvTodayTripsCount = 2131231263;
        public static int tvTodayUpi = 2131231264;
        public static int tvTripsTabTitle = 2131231266;
        public static int btnFilterAll = 2131230822;
        public static int btnFilterUpi = 2131230824;
        public static int btnFilterCash = 2131230823;
        public static int llTripsContainer = 2131230992;
        public static int tvRecentTripsTitle = 2131231256;
        public static int tvTotalLifetime = 2131231265;
        public static int tvWalletBalance = 2131231268;
        public static int tvLanguageTitle = 2131231248;
        public static int btnPreset50 = 2131230832;
        public static int btnPreset100 = 2131230829;
        public static int btnPreset200 = 2131230831;
        public static int btnPreset150 = 2131230830;
        public static int llActionButtons = 2131230988;
        public static int llRecentPreviewContainer = 2131230991;
        public static int tvViewAllTrips = 2131231267;
        public static int navSettings = 2131231053;
        public static int navTrips = 2131231054;
        public static int navWallet = 2131231055;
        public static int tilAmountInput = 2131231217;
        public static int btnLogout = 2131230827;
        public static int llCashDepositBanner = 2131230989;
        public static int btnConfirmYes = 2131230821;
        public static int llConfirmPopup = 2131230990;
        public static int btnMarkCash = 2131230828;
        public static int btnConfirmNo = 2131230820;
        public static int tvConfirmTitle = 2131231242;
        public static int tvConfirmMessage = 2131231241;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_shield = 2131165346;
        public static int ic_trips = 2131165347;
        public static int bg_wallet_card = 2131165310;
        public static int bg_hero_stat = 2131165308;
        public static int bg_badge_amber = 2131165306;
        public static int dalsalin_wallet_logo = 2131165422;
        public static int bg_avatar_circle = 2131165305;
        public static int bg_qr_dialog_card = 2131165309;
        public static int ic_qr = 2131165344;
        public static int bg_wallet_hero = 2131165311;
        public static int ic_controls = 2131165335;
        public static int bg_badge_green = 2131165307;
        public static int ic_wallet = 2131165348;
        public static int bg_wallet_pill = 2131165312;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {}
        public static int Theme_WoneGoPayment = 2131690100;
    }
}
