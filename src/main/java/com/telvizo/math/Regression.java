package com.telvizo.math;

/**
 * Selects a regression method to estimate normalized log ratios.
 */
public class Regression {
  /**************************************************
  * Constant ID to select the Diskin method.
  ***********************************************/
  public static final int DISKIN = 0;
  /**************************************************
  * Constant ID to select  bisquare  M estimator for regression.
  ***********************************************/
  public static final int MESTIMATOR_BISQUARE = 1   ;
  /**************************************************
  * Constant ID to select hubers M estimator for regression.
  ***********************************************/
  public static final int MESTIMATOR_HUBER    = 2   ;
  /**************************************************
  * M estimator used by the last regression.
  ***********************************************/
 protected RobustRegressionMEstimator MH = null;

  /**************************************************
  * Method called to get estimates of normalized LogRatio's.
  ***********************************************/
  public float[] regressionEstimates
  (float[] x,float []y,int method, int flag,float tuning,float relTolSDT )
  {
    // Unknown methods return this zero-filled array; DISKIN is the ordinary least-squares line.
    float[] retVal = new float[x.length];
    switch(method)
    {
        case MESTIMATOR_BISQUARE:
          // MH is replaced on each call, so it holds only the estimator from the latest
          // regression.
          MH = new RobustRegressionMEstimator();
          // y is passed before x, and the final argument is always 1.
          retVal = MH.DoRegressionMestimator(y,x,tuning,MESTIMATOR_BISQUARE,relTolSDT,1 );
          break;
        case MESTIMATOR_HUBER:
          MH = new RobustRegressionMEstimator();
          retVal = MH.DoRegressionMestimator(y,x,tuning,MESTIMATOR_HUBER,relTolSDT,1  );
          break;
        case DISKIN:
          MH = new RobustRegressionMEstimator();
          retVal = MH.DoRegressionMestimator(y,x,tuning,DISKIN,relTolSDT,1 );
          break;
        default:
    	  break;
    }
   return retVal;
  }

}
