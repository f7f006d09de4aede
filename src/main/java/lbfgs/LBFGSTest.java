/*
 * Minimizes a two-variable quadratic through the LBFGSWrapper base class; main builds the
 * instance, runs findArgmin and prints m_estimate.
 */
package lbfgs;

public class LBFGSTest extends LBFGSWrapper
{
	public LBFGSTest()
	{
		super(2);
		
		m_eps = 0.0;
		setNumRounds(2);
	}

	@Override
	public double objectiveFunction(double[] vector_x) throws Exception 
	{
		return Math.pow(vector_x[0] - 1,2) +
			   Math.pow(3*vector_x[0] - 2*vector_x[1],2);
	}

	@Override
	public double[] evaluateGradient(double[] vector_x) throws Exception 
	{
		// Analytic gradient, 2(x0-1)+6(3x0-2x1) and -4(3x0-2x1); both vanish at (1, 1.5), the
		// expected minimum.
		return new double[]{20.0*vector_x[0] - 12.0*vector_x[1] - 2,
							-12*vector_x[0] +  8*vector_x[1]};
	}
	
	

	public static void main(String args[]) throws Exception
	{
		LBFGSTest test = new LBFGSTest();
		
		test.findArgmin();
		
		for( int i=0; i<test.m_estimate.length; ++i )
			System.out.print(test.m_estimate[i] + " ");
		
		System.out.println();
	}
}
