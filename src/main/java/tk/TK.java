package tk;

import java.io.PrintWriter;

import tk.calnovan.Utils;

/**
 * Data extraction and statistics over relation corpora.
 *
 */
public class TK {
	/**
	 * Each input line needs at least three ":::" fields, a dash in the first field and five tab
	 * fields in the second. The second tab field is written as "link_to", and the rest is copied
	 * unchanged.
	 */
	private static void extractData(String src, String dst) throws Exception {
		PrintWriter writer = new PrintWriter(dst, "UTF-8");
		for (String line : Utils.getContent(src)) {
			String fields[] = line.split(":::");
			writer.write(fields[0].split("-")[1]+":::");
			String columns[] = fields[1].split("\t");
			writer.write(columns[0] + "\tlink_to\t" + columns[2] + "\t" + columns[3] 
					+ "\t" + columns[4] + ":::" + fields[2] + "\n");
		}
		writer.close();
	}
	
	
	public static void main(String arg[]) throws Exception {
		int total = 0;
		int relations = 0;
		int entities = 0;
		int facts = 0;
		for(String line: Utils.getContent("./jallelix-rd/experiments/wikipedia/erd/large-scale/babel-ollie-full-test-K-random")) {
			String fields[] = line.split(":::");
			String flags[] = fields[0].split("-");
			// The first field starts with two booleans joined by a dash: a relation flag and an
			// entity flag. facts counts lines where both are true.
			if(Boolean.parseBoolean(flags[0])) relations++;
			if(Boolean.parseBoolean(flags[1])) entities++;
			if(Boolean.parseBoolean(flags[0]) && Boolean.parseBoolean(flags[1])) facts++;
			total++;
		}
		System.out.println("total: "+total+" relation: "+relations+ " emtity: "+entities+" facts "+facts);
		double p = 0.81;
		// This simplifies to sqrt(p(1-p)). For p = 0.81 the printed value is 1.96 * 0.392 / 10,
		// about 0.077.
		double x=Math.sqrt(p*(1-p)*(1-p) + (1-p)*p*p);
		System.out.println(1.96*x/10);
	}
}
