package com.brarilia.common.activities;

import androidx.fragment.app.FragmentActivity;

/**
 * The FragmentActivity that the library's screens (purchase, Facebook and Google sign-in) extend.
 */
public abstract class BaseFragmentActivity extends FragmentActivity
{
}
