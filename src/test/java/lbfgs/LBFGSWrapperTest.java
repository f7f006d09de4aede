/*
 * Exercises LBFGSWrapper.findArgmin, which minimises a subclass's objectiveFunction with its
 * evaluateGradient, starting from m_estimate. The cases are the bundled LBFGSTest, the Rosenbrock
 * function from the default start, an objective that turns NaN where a step lands, and a gradient
 * that must see the point the objective last saw.
 */
package lbfgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LBFGSWrapperTest
{
	@Test
	public void lbfgsTestFindsItsMinimum() throws Exception
	{
		LBFGSTest test = new LBFGSTest();
		test.findArgmin();
		// LBFGSTest leaves its result in m_estimate.
		assertArrayEquals(new double[]{1.0, 1.5}, test.m_estimate, 1e-6);
	}

	@Test
	public void rosenbrockFromZeros() throws Exception
	{
		LBFGSWrapper rosenbrock = new LBFGSWrapper(2)
		{
			public double objectiveFunction(double[] x)
			{
				// The minimum is 0 at (1, 1), inside a narrow curved valley that is hard for a
				// plain gradient step.
				return Math.pow(1 - x[0], 2) + 100 * Math.pow(x[1] - x[0] * x[0], 2);
			}

			public double[] evaluateGradient(double[] x)
			{
				return new double[]{-2 * (1 - x[0]) - 400 * x[0] * (x[1] - x[0] * x[0]),
						200 * (x[1] - x[0] * x[0])};
			}
		};
		assertArrayEquals(new double[]{1.0, 1.0}, rosenbrock.findArgmin(), 1e-4);
	}

	@Test
	public void stepsBackFromNaN() throws Exception
	{
		// The objective is NaN for x <= 0, where the first step from 10 lands.
		LBFGSWrapper barrier = new LBFGSWrapper(1)
		{
			public double objectiveFunction(double[] x)
			{
				return 100 * (x[0] - 1) * (x[0] - 1) - Math.log(x[0]);
			}

			public double[] evaluateGradient(double[] x)
			{
				return new double[]{200 * (x[0] - 1) - 1 / x[0]};
			}
		};
		// At 10 the gradient is 200·9 − 0.1 = 1799.9, so a full step lands far below zero.
		barrier.m_estimate = new double[]{10};
		// The minimum solves 200 (x - 1) = 1 / x.
		assertEquals((1 + Math.sqrt(1.02)) / 2, barrier.findArgmin()[0], 1e-6);
	}

	@Test
	public void gradientFollowsTheObjectiveAtThePoint() throws Exception
	{
		// As in CRFTrainer, the gradient reads what the objective computed at the same point.
		LBFGSWrapper quadratic = new LBFGSWrapper(1)
		{
			// Holds a copy of the last point the objective saw, so the gradient can check it gets
			// the same point.
			double[] seen;

			public double objectiveFunction(double[] x)
			{
				seen = x.clone();
				return (x[0] - 3) * (x[0] - 3);
			}

			public double[] evaluateGradient(double[] x)
			{
				// Fails unless evaluateGradient is called with the point from the most recent
				// objectiveFunction call.
				assertArrayEquals(x, seen, 0);
				return new double[]{2 * (seen[0] - 3)};
			}
		};
		assertEquals(3, quadratic.findArgmin()[0], 1e-6);
	}
}
