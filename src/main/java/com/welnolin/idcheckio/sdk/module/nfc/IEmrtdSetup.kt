package com.welnolin.idcheckio.sdk.module.nfc

/**
 * Setup of the chip (eMRTD) reader; no member is used yet.
 */
interface IEmrtdSetup
