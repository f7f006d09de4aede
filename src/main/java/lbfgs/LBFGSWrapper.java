package lbfgs;

import edu.stanford.nlp.optimization.DiffFunction;
import edu.stanford.nlp.optimization.QNMinimizer;

/**
 * Minimises objectiveFunction with limited-memory BFGS (CoreNLP's QNMinimizer with a
 * backtracking line search, which also steps back from points where the objective is NaN).
 */
public abstract class LBFGSWrapper
{
	private static final int MEMORY = 10;
	private static final int MAX_EVALUATIONS = 1000;

	/** Convergence tolerance on the relative improvement of the objective; 0 runs to the evaluation cap. */
	protected double m_eps = 1e-5;
	/** The current point: the start of findArgmin (zeros if unset) and then its result. */
	protected double[] m_estimate;

	private int m_numParameters;
	// Number of rounds: each round runs the minimiser afresh from the previous round's result.
	private int m_numRounds = 1;

	public LBFGSWrapper()
	{
	}

	public LBFGSWrapper(int numParameters)
	{
		setNumParameters(numParameters);
	}

	public void setNumParameters(int numParameters)
	{
		m_numParameters = numParameters;
	}

	public void setNumRounds(int numRounds)
	{
		m_numRounds = numRounds;
	}

	public abstract double objectiveFunction(double[] x) throws Exception;

	public abstract double[] evaluateGradient(double[] x) throws Exception;

	public double[] findArgmin() throws Exception
	{
		if( m_estimate == null || m_estimate.length != m_numParameters )
			m_estimate = new double[m_numParameters];

		// The minimiser asks for the gradient before the value, but a subclass may compute in
		// objectiveFunction what evaluateGradient reads (CRFTrainer's messages), so the objective
		// runs first at every point, and once.
		DiffFunction function = new DiffFunction()
		{
			private double[] lastX;
			private double lastValue;

			public int domainDimension()
			{
				return m_numParameters;
			}

			public double valueAt(double[] x)
			{
				if( lastX != null && java.util.Arrays.equals(lastX, x) )
					return lastValue;
				try { lastValue = objectiveFunction(x); }
				catch( Exception e ) { throw new Failure(e); }
				// The line search steps back from +infinity; from a NaN value whose gradient is NaN
				// too (CRFTrainer past an overflow) the minimiser went on to NaN points.
				if( Double.isNaN(lastValue) )
					lastValue = Double.POSITIVE_INFINITY;
				lastX = x.clone();
				return lastValue;
			}

			public double[] derivativeAt(double[] x)
			{
				valueAt(x);
				try { return evaluateGradient(x); }
				catch( Exception e ) { throw new Failure(e); }
			}
		};

		try
		{
			for( int round=0; round<Math.max(1, m_numRounds); ++round )
			{
				QNMinimizer minimizer = new QNMinimizer(MEMORY);
				minimizer.shutUp();
				minimizer.useBacktracking();
				m_estimate = minimizer.minimize(function, m_eps, m_estimate.clone(), MAX_EVALUATIONS);
			}
		}
		catch( Failure f )
		{
			throw (Exception) f.getCause();
		}
		return m_estimate;
	}

	/** Carries an exception of the objective or the gradient through the minimiser. */
	private static class Failure extends RuntimeException
	{
		Failure(Exception cause)
		{
			super(cause);
		}
	}
}
