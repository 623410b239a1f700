/*
 * Loads a CSV whose first line lists integer cell ids and whose later lines each hold one
 * concentration per cell, with column i belonging to cellIds[i]. All parsing happens in the
 * constructor. I/O errors become UncheckedIOException, and the reader is closed in the finally
 * block whether or not loading succeeds.
 */
package valrorex.model.parser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

import valrorex.model.parser.exceptions.UnexpectedCSVFileFormatException;

public class D2CSVparser {
	public static final String columnSeparator = ",";
	
	int[] cellIds;
	ArrayList<double[]> concentrationList;
	
	public D2CSVparser(String csvFile) {
		BufferedReader br = null;
		try {

			String line;

			br = new BufferedReader(new FileReader(csvFile));

			String idsLine = br.readLine();
			// An empty file makes readLine return null, so split throws NullPointerException.
			// split drops trailing empty fields, so "1,2," yields two ids.
			String[] idSs = idsLine.split(columnSeparator);
			cellIds = new int[idSs.length];
			for(int i = 0; i < idSs.length; i++) {
				cellIds[i] = Integer.parseInt(idSs[i]);
			}
			
			concentrationList = new ArrayList<double[]>();
			while ((line = br.readLine()) != null) {
				
				String[] valSs = line.split(columnSeparator);
				// A row whose column count differs from the id line stops loading with
				// UnexpectedCSVFileFormatException.
				if(idSs.length != valSs.length) {
					throw new UnexpectedCSVFileFormatException("Columns mismatched");
				}
				
				double[] concentrations = new double[valSs.length];
				for(int i = 0; i < idSs.length; i++) {
					concentrations[i] = Double.parseDouble(valSs[i]);
				}
				concentrationList.add(concentrations);
			}

		}  catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public int getSizeOfConcentrationRows() {
		return concentrationList.size();
	}
	
	public double[] getDataRow(int row) {
		return concentrationList.get(row);
	}
	
	/**
	 * Returns the live list, so changes made by a caller alter this parser's data.
	 */
	public ArrayList<double[]> getData() {
		return concentrationList;
	}
	
	public int[] getCellIDs() {
		return cellIds;
	}
}
