package org.alsavo.tdfdfit;

/**
 * The numeric results of one TDFDFit run as a TDFDFit executor hands them out. The executors
 * keep the results in files, so nothing fills it yet.
 */
public class NumericTDFDFitResults {
}
