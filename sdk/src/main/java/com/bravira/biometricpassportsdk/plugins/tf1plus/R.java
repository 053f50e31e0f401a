package com.bravira.biometricpassportsdk.plugins.tf1plus;

public final class R
{
    private R() {}

    public static final class string
    {
        private string() {}
        public static int app_name = 0;
    }
}
