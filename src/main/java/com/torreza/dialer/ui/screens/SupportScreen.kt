/*
 * Renders a support page inside ScreenScaffold, titled with the support brand name or, failing
 * that, the active code label. The trimmed support link decides the card body: a non-blank link
 * gets a button that hands it to whichever app handles ACTION_VIEW, otherwise an unavailable
 * message shows. Back navigation is left to the caller through onBack.
 */
package com.torreza.dialer.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.torreza.dialer.ui.DialerUiState

@Composable
fun SupportScreen(state: DialerUiState, onBack: () -> Unit) {
  val context = LocalContext.current
  val support = state.support
  // Trimming before the blank check makes a link of only spaces count as absent, and a null
  // support object or null link becomes an empty string.
  val groupUrl = support?.whatsapp?.trim().orEmpty()
  // The fallback applies only when this chain yields null, so an empty brand name is shown as is.
  val brandName = support?.brandName ?: state.activeCodeLabel

  ScreenScaffold(title = "Support", subtitle = brandName, onBack = onBack) {
    Column(
      modifier = Modifier.fillMaxSize().padding(it).padding(horizontal = 20.dp, vertical = 18.dp),
      verticalArrangement = Arrangement.spacedBy(16.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      SectionCard {
        Text(
          text = brandName,
          style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(10.dp))
        if (groupUrl.isNotBlank()) {
          Text(
            text = "Need help with an order or payment? Join the support group.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
          )
          Spacer(Modifier.height(16.dp))
          Button(
            onClick = {
              try {
                // If no installed app can handle the link, startActivity throws
                // ActivityNotFoundException, which is caught below so the tap shows a toast
                // instead of crashing.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(groupUrl)))
              } catch (_: ActivityNotFoundException) {
                Toast.makeText(context, "No app can open the support group link.", Toast.LENGTH_LONG).show()
              }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
          ) {
            Text("Open WhatsApp Group")
          }
        } else {
          Text(
            text = "Support is currently unavailable.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
          )
        }
      }
      // This note sits outside the card and shows whether or not a link exists.
      Text(
        text = "The support group link is available even when you are offline after a successful update.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }
}
