/*
 * Keeps one MarkdownEditController per composition position, so its history survives
 * recomposition.
 */
@file:JvmName("MarkdownEditControllerKt")

package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberMarkdownEditController(): MarkdownEditController = remember { MarkdownEditController() }
