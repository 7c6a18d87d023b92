package org.alsavo.tdfdfit;

import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class TDFDFitPrototypeModelSpectrumParameters implements ActionListener {


    // ====================================
    // member data
    // ====================================


    // one linked list for each of the following parameters:
    // 1) simple lines: non isotope aware Voigt profiles
    // 2) parametric patterns
    // 3) metabolite models
    // 4) numeric patterns

    private LinkedList<MRLineModelParameters> m_simpleLineList = new LinkedList<MRLineModelParameters>(); //MRLineModelParameters
    private LinkedList<MRParametricPattern> m_parametricPatternList = new LinkedList<MRParametricPattern>(); //MRParametricPattern
    private LinkedList<MRMetaboliteModel> m_metaboliteList = new LinkedList<MRMetaboliteModel>(); //MRMetaboliteModel
    private LinkedList<MRNumericPattern> m_numericPatternList = new LinkedList<MRNumericPattern>(); //MRNumericPattern

    // time domain signal data
    private MRSignalProperties m_MRSignalProperties;

    // needed to count the first output column of every line
    private HashMap<String, Integer> m_numberToComponentNameMap;


     public void createStartingValueFile(String spectrumName) {

        TDFDFittingDefaults fittingDefaults = TDFDFittingDefaults.getInstance();
        fittingDefaults.load();

        String path = fittingDefaults.getProperty("Fit project database path");
        String modelName = spectrumName;
        String outStr = path + System.getProperty("file.separator") + modelName + ".par";
        outStr = outStr.trim();
        
        try {
            TextFileWriter writer = new TextFileWriter(new FileWriter(outStr));

            // set the number format: E notation with 8 digits
            writer.setNumberFormat("0.00000000E00");

            // write the first part of the starting value file
            writeStartingValueFileHeader(writer);

            // we write the file names of the needed patterns into the
            // starting value file
            writeParametricPatternFileReferences(writer);
            writeNumericPatternFileReferences(writer);

            // write the global fitting strategy
            writeFittingStrategyInformation(writer);
            // write to simple line parameters to the file
            writeSimpleLineInformation(writer);

            // write the parametric pattern parameters
            writeParametricPatternInformation(writer);
            // write the numeric pattern parameters
            writeNumericPatternInformation(writer);

            // write the metabolite parameters
            writeMetaboliteInformation(writer);

            // write the prior knowledge part of the starting value file
            writePriorKnowledgePartStartingValueFile(writer);

            // write the lineshape coefficients to the file
            writeLineShapeCoefficients(writer);

            // write the trailer containing
            // Information about the starting file generation
            writeStartingValueFileFooter(writer);

            // flush and close
            writer.flush();
            writer.close();

             // write the parametric pattern starting value files
             writeParametricStartingValueFiles();

        } catch (IOException iox) {  }
    }

     // writes the starting value file to the given path and file name
    public void createStartingValueFileToPath(String path) {
    
        try {
            TextFileWriter writer = new TextFileWriter(new FileWriter(path));

            // set the number format: E notation with 8 digits
            writer.setNumberFormat("0.00000000E00");

            // write the first part of the starting value file
            writeStartingValueFileHeader(writer);

            // we write the file names of the needed patterns into the
            // starting value file
            writeParametricPatternFileReferences(writer);
            writeNumericPatternFileReferences(writer);

            // write the global fitting strategy
            writeFittingStrategyInformation(writer);
            // write to simple line parameters to the file
            writeSimpleLineInformation(writer);

            // write the parametric pattern parameters
            writeParametricPatternInformation(writer);
            // write the numeric pattern parameters
            writeNumericPatternInformation(writer);

            // write the metabolite parameters
            writeMetaboliteInformation(writer);

            // write the prior knowledge part of the starting value file
            writePriorKnowledgePartStartingValueFile(writer);

            // write the lineshape coefficients to the file
            writeLineShapeCoefficients(writer);

            // write the trailer containing
            // Information about the starting file generation
            writeStartingValueFileFooter(writer);

            // flush and close
            writer.flush();
            writer.close();

             // write the parametric pattern starting value files
             writeParametricStartingValueFiles();

        } catch (IOException iox) {  }
    }

    private void writeStartingValueFileHeader(TextFileWriter bw) throws IOException {

          // get the default fitting parameters
         TDFDFittingDefaults fDefs = TDFDFittingDefaults.getInstance();
        fDefs.load();

        if (fDefs.getProperty("FittingTolenancce") == null) {
             fDefs.setProperty("FittingTolenancce", "1.0E-7");
             fDefs.save();
         }
         if ( fDefs.getProperty("TDFDFitFittingMode") == null) {
             fDefs.setProperty("TDFDFitFittingMode","1");
             fDefs.save();
         }
        if ( fDefs.getProperty("Verbosity") == null) {
            fDefs.setProperty("Verbosity","0");
            fDefs.save();
        }
        if ( fDefs.getProperty("ShowComponentInfoDuringFit") == null) {
            fDefs.setProperty("ShowComponentInfoDuringFit","1");
            fDefs.save();
        }
        if ( fDefs.getProperty("CalculateErrorsAfterFit") == null) {
            fDefs.setProperty("CalculateErrorsAfterFit","0");
            fDefs.save();
        }
        if ( fDefs.getProperty("NumberOfLineShapeFourierCoefficientsToFit") == null) {
            fDefs.setProperty("NumberOfLineShapeFourierCoefficientsToFit","10");
            fDefs.save();
        }

        // read out
        double fTol = new Double(""+fDefs.getProperty("FittingTolenancce")).doubleValue();
        int fitMode = new Integer(""+fDefs.getProperty("TDFDFitFittingMode")).intValue();
        int verbose = new Integer(""+fDefs.getProperty("Verbosity")).intValue();
        int showLine = new Integer(""+fDefs.getProperty("ShowComponentInfoDuringFit")).intValue();
        int calcError = 0;
        if (fDefs.getProperty("CalculateErrorsAfterFit").compareTo("yes") == 0) {
            calcError= 1;
        }
        int numberOfLineshapeCoefficients = new Integer(""+fDefs.getProperty("NumberOfLineShapeFourierCoefficientsToFit")).intValue();


        bw.writeStringLn("version_3");
        bw.writeString("n_pnts ");
        int points =  MRSignalProperties.getInstance().getNumberOfSamplePoints();
        bw.writeIntegerLn(points);

        int startPointNumberNoiseInterval = MRSignalProperties.getInstance().getMinimumNoiseIntervalPointNumber();
        bw.writeString("noistr ");
        bw.writeIntegerLn(startPointNumberNoiseInterval);

        int stopPointNumberNoiseInterval = MRSignalProperties.getInstance().getMaximumNoiseIntervalPointNumber();
        bw.writeString("noistp ");
        bw.writeIntegerLn(stopPointNumberNoiseInterval);

        bw.writeString("nLines ");
        bw.writeIntegerLn(m_simpleLineList.size());

        bw.writeString("lsfcfs ");
        bw.writeIntegerLn(numberOfLineshapeCoefficients);

        bw.writeString("phi__1 ");
        bw.writeFloatLn(m_MRSignalProperties.getFirstOrderPhase());
        bw.writeString("Hz_p_p ");
        bw.writeFloatLn(1F);

        bw.writeString("f__tol ");// fitting tolerance
        bw.writeDoubleLn(fTol);

        bw.writeString("fit_mo "); // fit mode
        bw.writeIntegerLn(fitMode);

        bw.writeString("verbos "); // verbosity (0)
        bw.writeIntegerLn(verbose);

        bw.writeString("showli "); // show line (1)
        bw.writeIntegerLn(showLine);

        bw.writeString("clcerr "); // calc_error (0) ( no is 0)
        bw.writeIntegerLn(calcError);

        bw.writeString("sg_idl "); // spectrum id label
        bw.writeStringLn("none");


        bw.writeString("ranges ");
        bw.writeIntegerLn(3);
        bw.writeString("ignore ");
        MRFitStrategy fitStrat = MRFitStrategy.getInstance();
        bw.writeIntegerLn(fitStrat.getFitStrategyStep(0).getIgnoreFirstSamplePointsNumber());

        bw.writeString("pattrn ");
        bw.writeIntegerLn(m_numericPatternList.size() + m_parametricPatternList.size() );
    }

    private void writeFittingStrategyInformation(TextFileWriter bw) throws IOException  {

        bw.writeStringLn("   algor trunc  ampli  frequ  width  phase  voigt  lsfft  wtype  convo  niter  cmplx   n_int   min   max ");
        // write a fitting strategy step
        MRFitStrategy fitStrat = MRFitStrategy.getInstance();

        for(int i = 0; i < fitStrat.getNumberOfFitStrategySteps(); i++) {

            MRFitStrategyStep fitStratStep = fitStrat.getFitStrategyStep(i);

            bw.writeString("@    " );

            // algorithm type
            bw.writeInteger(fitStratStep.getFitAlgorithType()); bw.writeString("   ");

            // truncate after data point
            bw.writeInteger(fitStratStep.getTruncateAfterPointNumber()); bw.writeString("      ");

            // AREA
           if( fitStratStep.getFitArea() ) bw.writeString("1      ");
           else bw.writeString("0      ");

            // offset
           if( fitStratStep.getFitOffset() ) bw.writeString("1      ");
           else bw.writeString("0      ");

            // GAUSS width
           if( fitStratStep.getFitGauss() ) bw.writeString("1      ");
           else bw.writeString("0      ");

            // phase
           if( fitStratStep.getFitPhase() ) bw.writeString("1      ");
           else bw.writeString("0      ");

            // LORENTZ width
           if( fitStratStep.getFitLorentz() ) bw.writeString("1      ");
           else bw.writeString("0      ");

            // apply line shape fit
           if( fitStratStep.getApplyLineShapeFit() ) bw.writeString("1      ");
           else bw.writeString("0      ");

            // least squares weighting type
            bw.writeInteger(fitStratStep.getLeastSquaresWeightingType()); bw.writeString("      ");

            // apply convolution
           if( fitStratStep.getApplyConvolution() ) { bw.writeString("1"); bw.writeString("    "); }
           else { bw.writeString("0"); bw.writeString("    "); }

            // number of iterations
            bw.writeInteger(fitStratStep.getNumberOfIterations()); bw.writeString("      ");

            // fitting type
            bw.writeInteger(fitStratStep.getFittingType()); bw.writeString("      ");

            // number of ranges to be fitted
            bw.writeInteger(fitStratStep.getNumberOfRanges()); bw.writeString("     ");

            for(int j = 0; j < fitStratStep.getNumberOfRanges(); j++ ) {
                bw.writeInteger(fitStratStep.getFittingRangeMinimum(j)); bw.writeString("   ");
                bw.writeInteger(fitStratStep.getFittingRangeMaximum(j)); bw.writeString("    ");
            }

           bw.writeStringLn("");
        }
    }



    // writes information on the simple lines into the file
    private void writeSimpleLineInformation(TextFileWriter bw) throws IOException  {

        bw.writeStringLn("number       area          frequency      gausswidth        phase        lorentzwidth");
        Iterator it = m_simpleLineList.iterator();
        int cntr = 1;

        MRSignalProperties mrCond = MRSignalProperties.getInstance();
        float offsetShift = mrCond.getNumberOfSamplePoints()/2;
        while(it.hasNext() ) {
            bw.writeInteger(cntr++);
            bw.writeTab(); bw.writeTab();
            MRLineModelParameters linPar = (MRLineModelParameters)it.next();
            bw.writeFloat(linPar.getArea()); bw.writeTab();
            bw.writeFloat(linPar.getOffset()+offsetShift); bw.writeTab();
            bw.writeFloat(linPar.getGaussianWidth()); bw.writeTab();
            bw.writeFloat(linPar.getPhase()); bw.writeTab();
            bw.writeFloatLn(linPar.getLorentzianLineWidth());
        }

    }

    private void writeParametricPatternInformation(TextFileWriter bw) throws IOException  {

        Iterator it = m_parametricPatternList.iterator();
        int cntr = m_simpleLineList.size() + 1;

        MRSignalProperties mrCond = MRSignalProperties.getInstance();

        float offsetShift = mrCond.getNumberOfSamplePoints()/2;

        while(it.hasNext() ) {

          bw.writeInteger(cntr++); bw.writeTab(); bw.writeTab();

          MRParametricPattern parPat = (MRParametricPattern)it.next();

          MRFittingParameters fitPar = parPat.getFittingParameters();

          bw.writeFloat(fitPar.getArea()); bw.writeTab();
          bw.writeFloat(fitPar.getOffset()); bw.writeTab();
          bw.writeFloat(fitPar.getGaussianWidth()); bw.writeTab();
          bw.writeFloat(fitPar.getPhase()); bw.writeTab();
          bw.writeFloatLn(fitPar.getLorentzianLineWidth());
        }
    }



    private void writeParametricPatternFileReferences(TextFileWriter bw) throws IOException {
        // write the file names of the parametric patterns used
        // in the model to the file
        Iterator it = m_parametricPatternList.iterator();
        while(it.hasNext() ) {
            MRParametricPattern parPat = (MRParametricPattern)it.next();

            TDFDFittingDefaults fittingDefaults = TDFDFittingDefaults.getInstance();
            fittingDefaults.load();
            fittingDefaults.getProperty("Default used TDFDFit model name");
            String path = fittingDefaults.getProperty("Default used TDFDFit model path");

            String parPatFileName =  path + System.getProperty("file.separator") + "Parametric_Patterns" + System.getProperty("file.separator") + parPat.getName() + ".pat"; 
            bw.writeStringLn(parPatFileName);

            // write out the parametric pattern into a starting value file 
            parPat.writeParPatternAsTDFDFitDotPatFile(parPatFileName);
        }


    }




    private void writeMetabolitePatternFileReferences(TextFileWriter bw) throws IOException {
        // write the file names of the metabolites used in the model to the file
        Iterator it = m_metaboliteList.iterator();
        while(it.hasNext() ) {
            MRMetaboliteModel metab = (MRMetaboliteModel)it.next();
            TDFDFittingDefaults fittingDefaults = TDFDFittingDefaults.getInstance();
            fittingDefaults.load();
            String path = fittingDefaults.getProperty("Last used TDFDFit model path");

            String metabFileName = path + System.getProperty("file.separator") + "Metabolites" + System.getProperty("file.separator") + metab.getName() + ".pat";

            bw.writeStringLn(metabFileName);

            metab.writeMetaboliteAsTDFDFitDotPatFile(metabFileName);

        }
    }



    private void writeNumericPatternFileReferences(TextFileWriter bw) throws IOException {

        // write the file names of the numeric patterns
        // used in the model to the file
        Iterator it = m_numericPatternList.iterator();
        while(it.hasNext() ) {
            MRNumericPattern numPat = (MRNumericPattern)it.next();

            TDFDFittingDefaults fittingDefaults = TDFDFittingDefaults.getInstance();
            fittingDefaults.load();
            String path = fittingDefaults.getProperty("Default used TDFDFit model path");

            String numPatFileName = path + System.getProperty("file.separator") + "Numeric_Patterns" + System.getProperty("file.separator") + numPat.getName();
            if(!numPatFileName.contains(".bin")) numPatFileName = numPatFileName + ".bin";
            bw.writeStringLn(numPatFileName);


            // write out the numeric pattern into a starting value file
            numPat.writeNumericPatternAsTDFDFitDotBinFile(numPatFileName, true);
        }
    }

    private void writeParametricStartingValueFiles() {

          try {
              Iterator it = m_parametricPatternList.iterator();
              while(it.hasNext() ) {

                  MRParametricPattern parPat = (MRParametricPattern)it.next();
                  TDFDFittingDefaults fittingDefaults = TDFDFittingDefaults.getInstance();
                  fittingDefaults.load();
                  String path = fittingDefaults.getProperty("Fit project path");
                 String parPatFileName =  path + System.getProperty("file.separator") + parPat.getName() + ".pat";

                TextFileWriter writer = new TextFileWriter(new FileWriter(parPatFileName));

                // set the number format: E notation with 8 digits
                writer.setNumberFormat("0.00000000E00");

                writer.writeStringLn("start_pattern");
                writer.writeString("number_of_lines ");
                LinkedList  lineList = parPat.getSimpleLineList();
                writer.writeIntegerLn(lineList.size());
                writer.writeStringLn("parameters");

                writer.writeStringLn("name   line_type     area         frequency     gauss_width       zero_phase    lorentz_width");
                Iterator iter = lineList.iterator();
                int cntr = 1;

                MRSignalProperties mrCond = MRSignalProperties.getInstance();
                float offsetShift = mrCond.getFrequencyScale()*mrCond.getNumberOfSamplePoints()/2.0F;

                while(iter.hasNext() ) {
                   MRLineModelParameters linPar = (MRLineModelParameters)iter.next();
                   writer.writeString("Line_"+cntr++); writer.writeTab();
                   writer.writeString("voigt"); writer.writeTab();

                   writer.writeFloat(linPar.getArea());writer.writeTab();
                   writer.writeFloat(linPar.getOffset()+offsetShift); writer.writeTab();
                   writer.writeFloat(linPar.getGaussianWidth()); writer.writeTab();
                   writer.writeFloat(linPar.getPhase()); writer.writeTab();
                   writer.writeFloatLn(linPar.getLorentzianLineWidth());
                }
               writer.writeStringLn("end_of_pattern");
               writer.flush();
               writer.close();
            }
           
          }
          catch (IOException iox) {

          }
    }


    private void writeNumericPatternInformation(TextFileWriter bw) throws IOException  {
        Iterator it = m_numericPatternList.iterator();
        int cntr = m_simpleLineList.size() +  m_parametricPatternList.size()  + 1;

        MRSignalProperties mrCond = MRSignalProperties.getInstance();
        float offsetShift = mrCond.getFrequencyScale()*mrCond.getNumberOfSamplePoints()/2.0F;

        while(it.hasNext() ) {

            // the number preceeds the parameters
            bw.writeInteger(cntr++); bw.writeTab(); bw.writeTab();

            MRNumericPattern numPat = (MRNumericPattern)it.next();

            MRFittingParameters fitPar = numPat.getFittingParameters();
            bw.writeFloat(fitPar.getArea()); bw.writeTab();
            bw.writeFloat(fitPar.getOffset()); bw.writeTab();
            bw.writeFloat(fitPar.getGaussianWidth()); bw.writeTab();
            bw.writeFloat(fitPar.getPhase()); bw.writeTab();
            bw.writeFloatLn(fitPar.getLorentzianLineWidth());
        }

    }

    private void writeMetaboliteInformation(TextFileWriter bw) throws IOException  {
        Iterator it = m_metaboliteList.iterator();
        int cntr = m_simpleLineList.size() +  m_parametricPatternList.size() + m_numericPatternList.size() + 1;

        MRSignalProperties mrCond = MRSignalProperties.getInstance();
        float offsetShift = mrCond.getFrequencyScale()*mrCond.getNumberOfSamplePoints()/2.0F;

        while(it.hasNext() ) {

            // the number preceeds the parameters
            bw.writeInteger(cntr++); bw.writeTab(); bw.writeTab();

            MRMetaboliteModel metMod = (MRMetaboliteModel)it.next();

            MRFittingParameters fitPar = metMod.getFittingParameters();
            bw.writeFloat(fitPar.getArea()); bw.writeTab();
            bw.writeFloat(fitPar.getOffset()+offsetShift); bw.writeTab();
            bw.writeFloat(fitPar.getGaussianWidth()); bw.writeTab();
            bw.writeFloat(fitPar.getPhase()); bw.writeTab();
            bw.writeFloatLn(fitPar.getLorentzianLineWidth());
        }

    }

    private void writeLineShapeCoefficients(TextFileWriter bw) throws IOException  {

        // write out the fourier cosine and fourier sine coefficients for the lineshape
        TDFDFittingDefaults defs = TDFDFittingDefaults.getInstance();
        defs.load();

        // only write out the lineshape coefficients in case of line shape fitting
        int numberOfFourierCoeffs = new Integer(""+defs.get("NumberOfLineShapeFourierCoefficientsToFit")).intValue();

        bw.writeStringLn("lsf_coefs");
        int mode = new Integer(""+defs.get("TDFDFitFittingMode")).intValue();
        if(mode == 3) {
            for(int i = 0; i < 2*numberOfFourierCoeffs; i++) {
                if(i ==  numberOfFourierCoeffs)
                    bw.writeDoubleLn(1.0);
                else bw.writeDoubleLn(0.0);
            }
        }
        bw.writeStringLn("end_of_lsf");
    }


    private void writeStartingValueFileFooter(TextFileWriter bw) throws IOException {
        // write a comment from actual time, user and host

        bw.writeStringLn("-----------------------------------------------------------------------");
        bw.writeStringLn(" This is a generated starting value file: do not edit !!! ");

        Calendar cal = new GregorianCalendar();
        Date curDate = cal.getTime();

        bw.writeStringLn(" File created at : " + curDate.toString());
        bw.writeStringLn(" User            : " +System.getProperty("user.name"));

        String ipAddrStr = ""; // invalid value
        try {
          InetAddress addr = InetAddress.getLocalHost();
          byte[] ipAddr = addr.getAddress();
          ipAddrStr = addr.toString();

        } catch (UnknownHostException e) { }

        bw.writeStringLn(" Host            : " + ipAddrStr);
        bw.writeStringLn("-----------------------------------------------------------------------");

    }

    private void createSpectralComponentNumberToNameMap() {
        if(m_numberToComponentNameMap != null) {
            m_numberToComponentNameMap.clear();
            m_numberToComponentNameMap = null;
        }
        
         m_numberToComponentNameMap = new HashMap<String, Integer>();

         Iterator it = m_simpleLineList.iterator();
         int cntr = 1;
         while(it.hasNext()) {
           MRLineModelParameters linPar = (MRLineModelParameters)it.next();
           String lineName = linPar.getName();
           m_numberToComponentNameMap.put(lineName, new Integer(cntr++));
         }


         Iterator it2 = m_parametricPatternList.iterator();
         while(it2.hasNext() ) {
           MRParametricPattern parPat = (MRParametricPattern)it2.next();
           m_numberToComponentNameMap.put(parPat.getFittingParameters().getName(), new Integer(cntr++));
         }

         Iterator it3 = m_numericPatternList.iterator();
         while(it3.hasNext() ) {
           MRNumericPattern numPat = (MRNumericPattern)it3.next();
           m_numberToComponentNameMap.put(numPat.getFittingParameters().getName(), new Integer(cntr++));
         }

         Iterator it4 = m_metaboliteList.iterator();
         while(it4.hasNext() ) {
           MRMetaboliteModel metMod = (MRMetaboliteModel)it4.next();
           m_numberToComponentNameMap.put(metMod.getFittingParameters().getName(), new Integer(cntr++));
         }




    }

    // writes the prior knowledge part of the starting value file
    private void writePriorKnowledgePartStartingValueFile(TextFileWriter bw) {

          // the component numbers are counted in this order:
          // 1) simple lines
          // 2) parametric patterns
          // 3) numeric patterns
          // 4) metabolites

          // create the number to name map
          createSpectralComponentNumberToNameMap();

         // write the prior knowledge to bw
         writeMRLineModelParametersPriorKnowledge(bw);
         writeMRParametricPatternPriorKnowledge(bw);
         writeMRNumericPatternPriorKnowledge(bw);
         writeMRMetabolitePriorKnowledge(bw);
   }

}
