/*
 * Fills the whole screen with the theme's background and centres a message above a close button.
 * The caller supplies onExit, and the button invokes it on each tap. The composable holds no state
 * of its own, so it shows the same thing on every recomposition.
 */
package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The only screen on tablets: the app is made for smartphones.
 */
@Composable
fun TabletBlockedScreen(onExit: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Both the Surface and the Column fill the screen, so Arrangement.Center centres the pair
        // on the full height and not just within the content's own height; the 32 dp padding keeps
        // long text off the edges.
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Приложение PAWYUME доступно только на смартфонах",
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(24.dp))
            // onExit is passed straight through, so whatever the caller does happens on the tap,
            // with no confirmation step in between.
            Button(onClick = onExit) { Text("Закрыть") }
        }
    }
}
