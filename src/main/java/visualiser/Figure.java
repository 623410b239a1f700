/*
 * Holds the display settings of one visualisation: the species shown, a min and max range per
 * species, the selected species indexes, a translation pair, a zoom ratio and a column count. The
 * constructors and setSpecies fill range arrays indexed like the species array. The index-based
 * range getters return 0 past the end. Getters hand out the stored arrays themselves, so a caller
 * that changes them changes the figure. Being Serializable, every non-transient field must stay
 * serializable.
 */
package visualiser;

import java.io.Serializable;

import valrorex.model.objects.Species;

public class Figure implements Serializable{
	
	private static final long serialVersionUID = 7089648597996380357L;
	private Species[] mSpecies;
	private double[] mMinRange;
	private double[] mMaxRange;
	/**
	 * Translation pair, with tx at [0] and ty at [1]; setTxTy writes into this same array, so an
	 * array taken earlier from getTxTy sees later updates.
	 */
	private double[] mTxty = new double[]{0,0};
	private double mZoomRatio = 1;
	private int mNoCdpColumns = 1;
	private int[] mSelectedSpeciesIndex;
	protected boolean mFirstVisualisation = true;
	
	/**
	 * The selection array gets one slot, left at Java's default 0, so the single species is the
	 * selected one.
	 */
	public Figure(Species species, double minRange, double maxRange){
		mSpecies = new Species[1];
		mSpecies[0]=species;
		
		mMinRange = new double[1];
		mMinRange[0]=minRange;
		
		mMaxRange = new double[1];
		mMaxRange[0]=maxRange;
		
		mSelectedSpeciesIndex = new int[1];
	}
	  
	/**
	 * Ranges start at 0 for every species and only index 0 is selected; an empty species array
	 * gives empty ranges but still selects index 0.
	 */
	public Figure(Species[] species){
		super();
		mSpecies = species;
		
		mMinRange = new double[species.length];
		mMaxRange = new double[species.length];
		mSelectedSpeciesIndex = new int[1];
		mSelectedSpeciesIndex[0]=0;
		
		for( int i=0; i < species.length; i++){
			mMinRange[i] = 0;
			mMaxRange[i] = 0;
		}
		
	}
	
	/**
	 * Keeps the given arrays as they are, so the caller's arrays become the figure's; their
	 * lengths are not checked against each other.
	 */
	public Figure(Species[] species, double[] minRanges, 
			double[] maxRanges, int[] selectedIndexes){
		super();
		mSpecies = species;
		mMinRange = minRanges;
		mMaxRange = maxRanges;
		mSelectedSpeciesIndex = selectedIndexes;
		
	}
	
	public int getSpeciesCount(){
		if(mSpecies != null)
			return mSpecies.length;
		return 0;
	}
	
	public int getSelectedSpeciesCount(){
		if( mSelectedSpeciesIndex == null)
			return 0;
		return mSelectedSpeciesIndex.length;
	}
	
	public int[] getSelectedSpeciesIndex(){
		return mSelectedSpeciesIndex;
	}
	public void setSelectedSpecies(int[] indexes){
		mSelectedSpeciesIndex = indexes;
	}
	
	/**
	 * A value below 1 is reported on standard error, and the previous column count is kept.
	 */
	public void setNoColumns(int noColumns){
		if( noColumns < 1 )
			System.err.println("Error: number of columns cannot be smaller than 1.\n[Figure.setNoColumns()]");
		else
			mNoCdpColumns = noColumns;
	}
	public int getNoColumns(){
		return mNoCdpColumns;
	}
	
	/**
	 * Returns null for an index at or beyond the species count.
	 */
	public Species getSpecies(int index){
		if( index < mSpecies.length )
			return mSpecies[index];
		return null;
	}
	
	public Species[] getSpecies(){ return mSpecies; }
	
	/**
	 * Resets ranges and selection the same way as the array constructor, so earlier ranges are
	 * discarded.
	 */
	public void setSpecies(Species[] species){ 
		mSpecies = species;
		mMinRange = new double[species.length];
		mMaxRange = new double[species.length];
		mSelectedSpeciesIndex = new int[1];
		mSelectedSpeciesIndex[0]=0;
		
		for( int i=0; i < species.length; i++){
			mMinRange[i] = 0;
			mMaxRange[i] = 0;
		}
	}

	public double getMinRange(int index) {
		
		if(mMinRange.length>index){
			return mMinRange[index];
		}
		
		return 0;
	}

	
	public double getMaxRange(int index) { 

		if(mMaxRange.length>index){
			return mMaxRange[index];
		}
		
		return 0;
	}
	
	public double[] getMinRanges(){
		return mMinRange;
	}
	
	public double[] getMaxRanges(){
		return mMaxRange;
	}
	
	
	public double[] getTxTy(){ return mTxty; }
	public void setTxTy(double tx, double ty){
		mTxty[0] = tx;
		mTxty[1] = ty;
	}
	
	public double getZoomRatio(){ return mZoomRatio; }
	public void setZoomRatio(double zr){ mZoomRatio = zr; }
	
	public boolean isFirstVisualisation(){ return mFirstVisualisation; }
	public void setFirstVisualisation(boolean ft){mFirstVisualisation=ft;}
	
}
