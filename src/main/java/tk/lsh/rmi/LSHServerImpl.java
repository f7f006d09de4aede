package tk.lsh.rmi;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tk.Settings;

/**
 * Similar words by word vectors, read once from VECTORS: one line "word v1 v2 ... vd" per word,
 * separated by single spaces, all of one dimension.
 */
public class LSHServerImpl {

	private static final String VECTORS = "./data/word-vectors";

	/** Unit-length vectors, so that a dot product is the cosine similarity. */
	private static Map<String, double[]> word2vector;

	private static synchronized Map<String, double[]> getVectors() {
		if (word2vector == null) {
			word2vector = new HashMap<>();
			// Plain streams, which an interrupt of the reading thread does not close.
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(VECTORS), StandardCharsets.UTF_8))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					String[] fields = line.split(" ");
					double[] vector = new double[fields.length - 1];
					double norm = 0;
					for (int i = 1; i < fields.length; i++) {
						vector[i - 1] = Double.parseDouble(fields[i]);
						norm += vector[i - 1] * vector[i - 1];
					}
					for (int i = 0; i < vector.length; i++) {
						vector[i] /= Math.sqrt(norm);
					}
					word2vector.put(fields[0], vector);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return word2vector;
	}

	/**
	 * Finds the Settings.TOP_K words whose vectors are most similar (cosine) to the word's. The
	 * output is the line "Word: word" and then one line "similarWord\t\tscore" per word, best first;
	 * it is only that first line for a word without a vector or a task interrupted before it ends.
	 */
	public static class ExecutorTask implements Runnable {

		private final String word;

		private volatile String output;

		public ExecutorTask(String word) {
			this.word = word;
			this.output = "Word: " + word + "\n";
		}

		@Override
		public void run() {
			Map<String, double[]> vectors = getVectors();
			double[] vector = vectors.get(word);
			if (vector == null) {
				return;
			}
			List<Map.Entry<String, Double>> scores = new ArrayList<>();
			for (Map.Entry<String, double[]> other : vectors.entrySet()) {
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				if (other.getKey().equals(word)) {
					continue;
				}
				double cosine = 0;
				for (int i = 0; i < vector.length; i++) {
					cosine += vector[i] * other.getValue()[i];
				}
				scores.add(Map.entry(other.getKey(), cosine));
			}
			scores.sort((a, b) -> a.getValue().equals(b.getValue()) ? a.getKey().compareTo(b.getKey())
					: Double.compare(b.getValue(), a.getValue()));
			StringBuilder sb = new StringBuilder(output);
			for (int i = 0; i < Math.min(Settings.TOP_K, scores.size()); i++) {
				sb.append(scores.get(i).getKey()).append("\t\t")
						.append(String.format(Locale.ROOT, "%.4f", scores.get(i).getValue())).append("\n");
			}
			output = sb.toString();
		}

		/** The output so far; never null. */
		public String getOutput() {
			return output;
		}
	}
}
