package com.melrania;

/**
 * Stand-in for the Facebook sign-in wrapper. Facebook sign-in is an outside sign-in service and is
 * not part of this SDK: FPAPI only declares a field of this type, and nothing calls it
 * (Helper.facebookConnect and facebookAppRequest do nothing).
 */
public class FacebookWrapper {
}
