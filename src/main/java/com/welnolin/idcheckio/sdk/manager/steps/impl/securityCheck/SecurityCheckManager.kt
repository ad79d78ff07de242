package com.welnolin.idcheckio.sdk.manager.steps.impl.securityCheck

internal class SecurityCheckManager {

    /**
     * Add the list of security check to the first map key corresponding to currentSideIndex.
     * @param rawSecurityChecks The array of security checks (can be null)
     */
    fun addSecurityChecks(sideIndexToSecurityCheckErrors: MutableMap<Int, MutableSet<Int>>,
                          currentSideIndex: Int,
                          rawSecurityChecks: List<Int>?) {

        // A null list is treated as "no checks". The current side is still reset and its set is
        // still created.
        val currentSideSecurityChecks = rawSecurityChecks ?: emptyList()

        // Clear previous security checks associated with the current side and all the next sides.
        sideIndexToSecurityCheckErrors.forEach { (sideIndex, errors) ->
            if (sideIndex >= currentSideIndex) {
                // Sets are emptied, not removed, so rescanning a side also drops results recorded
                // for every later side.
                errors.clear()
            }
        }

        // Retrieve all security checks from all previous sides
        val previousSidesSecurityChecks = mutableSetOf<Int>()
        // Only keys below currentSideIndex are read, so for side 0 nothing is excluded.
        for (i in 0 until currentSideIndex) {
            sideIndexToSecurityCheckErrors[i]?.let { errorsForSide -> previousSidesSecurityChecks.addAll(errorsForSide) }
        }

        // Add the list of security checks in the map associated with the current side
        val currentSecurityChecks = if (sideIndexToSecurityCheckErrors.containsKey(currentSideIndex)) {
            requireNotNull(sideIndexToSecurityCheckErrors[currentSideIndex])
        } else {
            val newSet = mutableSetOf<Int>()
            // An empty set is registered here so this side has an entry even when no check is
            // added.
            sideIndexToSecurityCheckErrors[currentSideIndex] = newSet
            newSet
        }

        // New security checks are added for the current side only if they were NOT found for previous sides
        currentSideSecurityChecks.forEach { newSecurityCheck ->
            if (!previousSidesSecurityChecks.contains(newSecurityCheck)) {
                // Example: previous sides hold {3} and raw checks are [3, 5], so this side gets
                // {5} only.
                currentSecurityChecks.add(newSecurityCheck)
            }
        }
    }

    fun isErrorFound(sideIndexToSecurityCheckErrors: Map<Int, Set<Int>>, sideIndex: Int): Boolean {
        // A side with no entry counts as having no error.
        return sideIndexToSecurityCheckErrors[sideIndex]?.isNotEmpty() ?: false
    }

    /**
     * Collects the security check errors of all the sides before [sideIndex].
     */
    fun getPreviousSidesSecurityChecks(sideIndexToSecurityCheckErrors: Map<Int, Set<Int>>, sideIndex: Int): Set<Int> {
        val securityCheckErrors = mutableSetOf<Int>()

        // A sideIndex of 0 or less yields an empty set.
        for (key in 0 until sideIndex) {
            val securityCheckForCurrentSide = sideIndexToSecurityCheckErrors[key] ?: emptySet()

            securityCheckErrors.addAll(securityCheckForCurrentSide)
        }

        return securityCheckErrors
    }
}
