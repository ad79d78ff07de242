package com.welnolin.idcheckio.sdk.manager.steps

/** Steps a retry may send the capture back to. */
enum class StepId { NONE, SIDE_1_SCAN, SIDE_2_SCAN }

/** What a step needs of a module. */
enum class ModuleRequirement { NEEDED, NOT_NEEDED, FORCE_DESTROY, FORCE_RESTART }

enum class OrientationRequest { DONT_CHANGE, FORCE_FROM_PARAMETER, FORCE_PORTRAIT }
