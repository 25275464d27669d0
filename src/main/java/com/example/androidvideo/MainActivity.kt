/*
 * Activity that hosts the Compose UI by setting AndroidVideoApp as its content when created.
 */
package com.example.androidvideo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AndroidVideoApp() }
    }
}
