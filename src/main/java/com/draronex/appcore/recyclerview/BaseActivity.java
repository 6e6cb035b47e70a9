/*
 * Empty base activity on AppCompatActivity, adding no behaviour of its own.
 */
package com.draronex.appcore.recyclerview;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

}
