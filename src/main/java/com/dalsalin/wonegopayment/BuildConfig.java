package com.dalsalin.wonegopayment;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.dalsalin.wonegopayment";
    public static final String BUILD_TYPE = "debug";
    public static final String BACKEND_BASE_URL = "https://payments.example";
    public static final String VERSION_NAME = "2.1.0";
    public static final int VERSION_CODE = 3;
    public static final String FALLBACK_UPI_VPA = "merchant@icici";
    public static final String FALLBACK_MERCHANT_NAME = "Sample Wallet";
}
