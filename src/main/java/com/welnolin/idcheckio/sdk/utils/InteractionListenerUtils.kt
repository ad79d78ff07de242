/*
 * Holds the host's listener apart from a set of interactions that isPresent looks up. Registering
 * an interaction twice keeps one entry, and removing an absent one does nothing.
 */
package com.welnolin.idcheckio.sdk.utils

import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface

/**
 * The host's listener and the interactions it registered for.
 */
class InteractionListenerUtils {
    var interactionInterface: IdcheckioInteractionInterface? = null
    private val registered = mutableSetOf<IdcheckioInteraction>()

    fun isPresent(interaction: IdcheckioInteraction): Boolean = interaction in registered

    fun registerInteraction(interaction: IdcheckioInteraction) {
        registered.add(interaction)
    }

    fun removeInteraction(interaction: IdcheckioInteraction) {
        registered.remove(interaction)
    }
}
