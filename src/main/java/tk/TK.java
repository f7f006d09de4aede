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
			String str[] = line.split(":::");
			writer.write(str[0].split("-")[1]+":::");
			String s[] = str[1].split("\t");
			writer.write(s[0] + "\tlink_to\t" + s[2] + "\t" + s[3] 
					+ "\t" + s[4] + ":::" + str[2] + "\n");
		}
		writer.close();
	}
	
	
	public static void main(String arg[]) throws Exception {
		int c = 0;
		int c1 = 0;
		int c2 = 0;
		int c3 = 0;
		for(String line: Utils.getContent("./jallelix-rd/experiments/wikipedia/erd/large-scale/babel-ollie-full-test-K-random")) {
			String str[] = line.split(":::");
			String s[] = str[0].split("-");
			// The first field starts with two booleans joined by a dash: a relation flag and an
			// entity flag. c3 counts lines where both are true.
			if(Boolean.parseBoolean(s[0])) c1++;
			if(Boolean.parseBoolean(s[1])) c2++;
			if(Boolean.parseBoolean(s[0]) && Boolean.parseBoolean(s[1])) c3++;
			c++;
		}
		System.out.println("total: "+c+" relation: "+c1+ " emtity: "+c2+" facts "+c3);
		double p = 0.81;
		// This simplifies to sqrt(p(1-p)). For p = 0.81 the printed value is 1.96 * 0.392 / 10,
		// about 0.077.
		double x=Math.sqrt(p*(1-p)*(1-p) + (1-p)*p*p);
		System.out.println(1.96*x/10);
	}
}
