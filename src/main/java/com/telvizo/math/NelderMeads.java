/*
 * Fits a sum of scaled Gaussians to (x, y) points by gradient descent on the sum of squared
 * residuals. Each iteration of descent builds each component's curve with getGaussianFits,
 * subtracts their sum from y in getResiduals, computes the gradients for each component and
 * applies them in scaleParams using the step size for each parameter. It then compares the new
 * error with the error before the step, and either reverts to the saved parameters or shrinks or
 * grows the step sizes. It returns a copy of the parameters with the lowest error seen. The step
 * sizes and formerE stay in the instance, so a later descent on the same instance starts from the
 * tuned steps.
 */
package com.telvizo.math;

import java.util.ArrayList;
import java.util.List;

public class NelderMeads {

	private int maxiter = 200;
	/**
	 * Index 0 holds the mean step, 1 the sigma step and 2 the coefficient step.
	 */
	private float[] stepsizes = {0.02f, 0.005f, 0.02f};
	/**
	 * Set to the index of the last iteration entered, so a full run without convergence leaves
	 * maxiter - 1.
	 */
	private int convergedIn = 0;
	private boolean fitMean = true;
	private GaussParams[] formerParams = null;
	
	private final static float NORM_FACTOR1 = (float)Math.sqrt(2 * Math.PI);

	public NelderMeads(int numIter,float[] step)
	{
		maxiter = numIter;
		stepsizes = step;
	}

	public int getMaxIter(){
		return maxiter;
	}

	public int getConvIter(){
		return convergedIn;
	}

	public float[] getSteps(){
		return stepsizes;
	}

	public boolean getfitMean(){
		return this.fitMean;
	}

	public void setfitMean(boolean fM){
		this.fitMean = fM;
	}

	public GaussParams[] descent(float[] xdata, float[] ydata, GaussParams[] initparams) throws Exception
	{
		this.formerParams = makeCopy(initparams);		
		//collect the valid parameters
		List<GaussParams> validParamsTmp = new ArrayList<GaussParams>();
		for(int iCnt = 0; iCnt < initparams.length; iCnt++)
		{
			if(CheckParams(initparams[iCnt]))
				validParamsTmp.add(new GaussParams(initparams[iCnt].getMean(),initparams[iCnt].getSigma(),initparams[iCnt].getCoeff()));
		}
		// olddata holds the starting parameters; a failed fit resets params to these rather than
		// to the last good step.
		GaussParams[] olddata = makeCopy(this.formerParams);
		
		float err_tolerance = 0.0000001f;
		double E = 0;
		
		ArrayList<float[]> modelFits = new ArrayList<float[]>();
		convergedIn = 0;
		double prevE = 0;
		
		float[] initstepsizes = new float[stepsizes.length];
		System.arraycopy(stepsizes, 0, initstepsizes, 0, initstepsizes.length);

		
		double best_E = Double.MAX_VALUE;
		// the given parameters are adjusted in place
		GaussParams[] params = initparams;
		GaussParams[] best_data = makeCopy(initparams);

		for(int iter = 0 ; iter <  this.maxiter ; iter++)
		{
			convergedIn = iter;
			try
			{
				modelFits = getGaussianFits(xdata, params);
			}
			catch(Exception ex)
			{
				for(int i = 0; i < olddata.length; i++)
				{
					params[i] = new GaussParams(olddata[i].getMean(),olddata[i].getSigma(),olddata[i].getCoeff());
				}
				// Skips the update, so the next iteration retries from the starting parameters
				// with the same step sizes.
				continue;
			}
			float[] residuals = getResiduals(ydata, modelFits);

			//update E
			double EE = 0;
			for(int i = 0; i < residuals.length; i++)
				EE = EE + (residuals[i] * residuals[i]);	
			
			// The best error is checked both before and after each step, so best_data holds the
			// set with the lowest squared error of any evaluated set.
			if(EE < best_E)
			{
				best_E = EE;
				best_data = makeCopy(params);
			}
			E = EE;

			// prevE now holds the error before this iteration's step, and E holds the error after
			// it once the step has been evaluated; the branches below compare the two.
			prevE = E;

			
			// Snapshot taken before the step so that the revert branches can undo it.
			this.formerParams = makeCopy(params);								
			
			for(int k = 0; k < params.length ; k++)
			{
				// The gradients for every component use residuals of the whole mixture computed
				// before any component moved.
				float dE_dmu = dE_dmu(modelFits.get(k),residuals, xdata,params[k]);
				float dE_dsigma = dE_dsigma(modelFits.get(k),residuals, xdata,params[k]);
				float dE_dcoeff = dE_dcoeff(modelFits.get(k),residuals, xdata,params[k]);
				//scale params
				params[k] = scaleParams(params[k], dE_dmu, dE_dsigma, dE_dcoeff);		
				
				if(Float.isNaN(params[k].getCoeff()))
				{
					System.out.println("NaN");
				}

			}

			/** parameters have been adjusted. we need to check the error **/	
			ArrayList<float[]> modelFits1 = new ArrayList<float[]>();
			try
			{
				modelFits1 = getGaussianFits(xdata, params);
			}
			catch(Exception ex)
			{
				for(int i = 0; i < olddata.length; i++)
				{
					params[i] = new GaussParams(olddata[i].getMean(),olddata[i].getSigma(),olddata[i].getCoeff());
				}
				continue;
			}
			float[] residuals1 = getResiduals(ydata, modelFits1);
			//update E
			EE = 0;
			for(int i = 0; i < residuals1.length; i++)
				EE += (residuals1[i] * residuals1[i]);

			if(EE < best_E)
			{
				best_E = EE;
				best_data = makeCopy(params);
			}

			E = EE;

			//check for convergence

			if(prevE != 0 && Math.abs(E - prevE)/E < err_tolerance)
			{
				if(E == prevE)
				{
					params = makeCopy(this.formerParams);
					stepsizes = Utils.scalarMultiply(stepsizes, 1.01f);
					
					E = this.formerE;
					continue;
				}
				else
				{
					System.out.println("Exiting " + iter);
					break;
				}
			}
			else if(prevE != 0 && E > 5 * prevE)
			{
				params = makeCopy(this.formerParams);
				stepsizes = Utils.scalarMultiply(initstepsizes,0.5f);
				System.arraycopy(stepsizes, 0, initstepsizes, 0, initstepsizes.length);
				
				E = 0;
				continue;
				
			}else if(prevE != 0 && E > 2 * prevE)
			{
				params = makeCopy(this.formerParams);
				stepsizes = Utils.scalarMultiply(stepsizes, 0.8f);
				
				E = this.formerE;
				continue;
				
			}else if(prevE !=0 && E > prevE)
			{
				stepsizes = Utils.scalarMultiply(stepsizes,0.99f);
			}
			else if(prevE!=0)
				stepsizes = Utils.scalarMultiply(stepsizes,1.01f);

			//remember the previous error
			this.formerE = prevE;		
			prevE = E;
		}

		System.out.println("Best" + best_E);

		// This is the lowest-error set found, which need not be the final params.
		return best_data;
	}
	
	double formerE = 0;

	/**
	 * Computes -Amp times the sum of r_i * f_i * (x_i - mu) / sigma^2, where f is this component's
	 * curve and r the mixture residual; xdata, residuals and modelFit must have the same length.
	 */
	private float dE_dmu(float[] modelFit, float[] residuals, float[] xdata, GaussParams params)
	{
		float dE_dmu = 0;
		float mu = params.getMean();
		float sigma = params.getSigma();
		float Amp = params.getCoeff();

		for(int i = 0; i < xdata.length; i++)	
			dE_dmu += residuals[i] * modelFit[i] * (xdata[i] - mu)/(sigma * sigma);
		dE_dmu = -1* Amp * dE_dmu;
		return dE_dmu;
	}

	/**
	 * Same form as dE_dmu, with the factor ((x - mu)^2 / sigma^3 - 1/sigma) in place of (x - mu) /
	 * sigma^2.
	 */
	private float dE_dsigma(float[] modelFit, float[] residuals, float[] xdata, GaussParams params)
	{
		float dE_dsigma = 0;
		float mu = params.getMean();
		float sigma = params.getSigma();
		float Amp = params.getCoeff();


		for(int i = 0; i < xdata.length; i++)
			dE_dsigma += residuals[i] * modelFit[i] * ( (xdata[i] - mu)*(xdata[i] - mu)/(sigma * sigma * sigma) - 1.0f/sigma );

		dE_dsigma = -1 * Amp * dE_dsigma ;
		return dE_dsigma;
	}

	/**
	 * Minus the sum of r_i * f_i; unlike the other two gradients, this applies no amplitude
	 * factor.
	 */
	private float dE_dcoeff(float[] modelFit, float[] residuals, float[] xdata, GaussParams params)
	{
		float dE_dcoeff = 0;

		for(int i = 0; i < xdata.length; i++)
			dE_dcoeff += residuals[i] * modelFit[i] ;

		dE_dcoeff = -1 * dE_dcoeff ;

		return dE_dcoeff;
	}

	/**
	 * A set fails when any value is NaN or infinite or sigma is exactly 0; any exception while
	 * reading, such as from a null entry, becomes a generic Exception.
	 */
	private boolean CheckParams(GaussParams params) throws Exception
	{
		try
		{
			float mean = params.getMean();
			float sigma = params.getSigma();
			float coeff = params.getCoeff();
			
			if(Float.isNaN(mean) || Float.isNaN(sigma) || Float.isNaN(coeff) || Float.isInfinite(mean) || Float.isInfinite(sigma) || Float.isInfinite(coeff) || sigma == 0)
				return false;
			return true;
		}
		catch(Exception ex)
		{
			throw new Exception("invalid parameter");
		}
	}
	
	/**
	 * Throws on the first invalid component, so no partial list is returned; descent treats that
	 * as a failed step.
	 */
	private ArrayList<float[]> getGaussianFits(float[] xdata, GaussParams[] params) throws Exception
	{
		ArrayList<float[]> modelFits = new ArrayList<float[]>();
		
		for(int j = 0; j < params.length; j++)
		{
			float[] fit = new float[xdata.length];
			if(CheckParams(params[j]))
			{
				float m = params[j].getCoeff();
				float mu = params[j].getMean();
				float s = params[j].getSigma();	
				
				for(int i = 0; i < xdata.length; i++)
				{
					fit[i] = (float)(m * Gaussian.normpdf(xdata[i], mu, s));
				}
				modelFits.add(fit);
			}
			else
			{
				throw new Exception("invalid values in parameters");
			}
		}
		
		return modelFits;
	}

	/**
	 * Each residual is y minus the sum of all component curves at that point.
	 */
	private float[] getResiduals(float[] actualValues, List<float[]> modelFits)
	{
		float [] residuals = new float[actualValues.length];		

		for(int dataPt = 0; dataPt < actualValues.length; dataPt++)	
		{
			float sumGauss = 0;
			for(int gauss = 0; gauss < modelFits.size(); gauss++)
				sumGauss += modelFits.get(gauss)[dataPt];
			residuals[dataPt] = actualValues[dataPt] - sumGauss;
		}


		return residuals;
	}

	private GaussParams scaleParams(GaussParams currentParams, float dE_dmu, float dE_dsigma, float dE_dcoeff)
	{
		// With fitMean off the mean stays fixed, and only sigma and the coefficient move.
		if(fitMean == true)
		{
			if(!Float.isNaN(dE_dmu) && !Float.isInfinite(dE_dmu))
				currentParams.setMean(currentParams.getMean() - stepsizes[0] * dE_dmu);			
		}


		if(!Float.isNaN(dE_dsigma) && !Float.isInfinite(dE_dsigma))
			currentParams.setSigma(currentParams.getSigma() / (float)Math.exp(stepsizes[1] * dE_dsigma));

		if(!Float.isNaN(dE_dcoeff) && !Float.isInfinite(dE_dcoeff))
		{
			float ex =  (float)Math.exp(stepsizes[2] * dE_dcoeff);
			// Example: coefficient 1, step 0.02 and gradient -10 give ex = exp(-0.2) ≈ 0.819 and a
			// new coefficient of about 1.22, which is accepted because it is below 2; a result of
			// 2 or more leaves the coefficient unchanged.
			if(ex!=0 && currentParams.getCoeff() / ex < 2)// the coefficient is only scaled while it stays below 2
				currentParams.setCoeff( currentParams.getCoeff()/ex);
		}

		return currentParams;
	}

	/**
	 * Builds new GaussParams objects, so later edits to the returned entries do not reach the
	 * source array.
	 */
	public static GaussParams[] makeCopy(GaussParams[] pData)
	{	
		GaussParams[] bestData = new GaussParams[pData.length];

		for(int i = 0; i < bestData.length; i++)
		{
			bestData[i] = new GaussParams(pData[i].getMean(),pData[i].getSigma(),pData[i].getCoeff());
		}

		return bestData;
	}

}
