package com.lenovo.lsf.lenovoid;

/**
 * Stand-in for the sign-in SDK's third-party login listener (com.lenovo.lsf.lenovoid), whose
 * library is not in the checkout: told which third-party platform the user picked.
 */
public interface OnThirdLoginListener {

    void chooseThridPlatform(String thridPlatform);
}
