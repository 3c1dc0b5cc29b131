/*
 * Top-level tuning constants for ECG processing, several split into per-species variants.
 */
package vet.inpulse.sigproc.ecg

val minAv = 0.001
val maxAv = 200
/**
 * RR period in seconds is 60 divided by the rate, e.g. 60/300 = 0.200.
 */
val rr_time_300_bpm = 0.200 // on sec
val rr_time_200_bpm = 0.300 // on sec
val rr_time_150_bpm = 0.400 // on sec
val defineMaxQRS = 0.15
val numberofpeaks = 100
val number_of_peaks_to_ignore = 10
val threshold_array_size = 10
val threshold = 0.3
val UpT = 2
val DownT = 2
val LLV = 10
val size_W_average = 5
val WR_IQRSc = 0.05
val WR_FQRSc = 0.06
val WFQRS_Tc = 0.1
val WT_TIc = 0.07
val WT_TFc = 0.06
val WIQRS_Pc = 0.07
val WP_IPc = 0.06
val WP_FPc = 0.05
val WR_Sc = 0.03
val kIQRS_Pcte = 0.02
val windowPQRScte = 0.13
val times_interval_window_P = 2
val times_interval_window_T = 2

/**
 * Dog, cat and horse share values in each group here, and only the ngp groups add a rodent entry.
 */
val WaveletQRSLim_human = 0.036
val WaveletQRSLim_dog = 0.006
val WaveletQRSLim_cat = 0.006
val WaveletQRSLim_horse = 0.006
val scale_QRS_human = 0.014
val scale_QRS_dog = 0.0025
val scale_QRS_cat = 0.0025
val scale_QRS_horse = 0.0025
val ngpQRS_human = 18
val ngpQRS_dog = 3
val ngpQRS_cat = 3
val ngpQRS_horse = 3
val ngpQRS_rodent = 3
val WaveletPTLim_human = 0.01
val WaveletPTLim_dog = 0.01
val WaveletPTLim_cat = 0.01
val WaveletPTLim_horse = 0.01
val scalePT_human = 0.02
val scalePT_dog = 0.02
val scalePT_cat = 0.02
val scalePT_horse = 0.02
val ngpPT_human = 5
val ngpPT_dog = 5
val ngpPT_cat = 5
val ngpPT_horse = 5
val ngpPT_rodent = 5
val Wdetec = 0.08
/**
 * Here horse gets its own WQRS value, and tc differs per species.
 */
val WQRS_dog = 0.20
val WQRS_cat = 0.20
val WQRS_human = 0.20
val WQRS_horse = 0.60
val tc_dog = 0.50
val tc_cat = 0.38
val tc_human = 0.68
val tc_horse = 0.60
/**
 * Integer min_R values start at zero and are writable only from this file, while horse's is a
 * fixed Double.
 */
var min_R_dog = 0
    private set
var min_R_cat = 0
    private set
var min_R_human = 0
    private set
val min_R_horse = 0.2
val WaveConst = 0.1592
val average_size = 0.020
val sizeWave = 650
