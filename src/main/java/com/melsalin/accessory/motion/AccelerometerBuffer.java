/*
 * Keeps a time-stamped history of three-axis samples in four parallel lists (times, x, y, z) that
 * always stay the same length, dropping the oldest once the count passes maxSampleCount. addSample
 * stamps each value with the wall clock and, when filtering is on, smooths each axis with a moving
 * average over the last filterSize inputs. Window queries count samples backwards by timestamp
 * from the newest sample and copy slices into new buffers through the list-taking constructor.
 * Norms and forward and side angles are computed from the stored values on demand.
 */
package com.melsalin.accessory.motion;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

public class AccelerometerBuffer {
	/**
	 * Public and not final; the list constructor also uses it as a floor for the cap, so 250 given
	 * samples get a cap of 600 and 800 get a cap of 800.
	 */
	public static int DEFAULT_MAX_SIZE = 600;
	private static final int DEFAULT_FILTER_SIZE = 3;
	private static final String TAG = "AccelerometerBuffer";
	
	private ArrayList<Long> times;
	private ArrayList<Float> xs;
	private ArrayList<Float> ys;
	private ArrayList<Float> zs;
	/**
	 * Tracks the length of all four lists; every add, trim and clear updates it together with
	 * them.
	 */
	private int sampleCount;
	private int maxSampleCount;
	
	private int filterSize = DEFAULT_FILTER_SIZE;
	private boolean filterNewValues = true;
	/**
	 * Per-axis moving-average windows, newest value at the head, never longer than filterSize
	 * after filterValue runs.
	 */
	private LinkedList<Float> xFilter;
	private LinkedList<Float> yFilter;
	private LinkedList<Float> zFilter;
	
	public AccelerometerBuffer(int maxSampleCount){
		Log.v(TAG,"Creating a new Buffer of size "+maxSampleCount);
		this.times = new ArrayList<Long>();
		this.xs = new ArrayList<Float>();
		this.ys = new ArrayList<Float>();
		this.zs = new ArrayList<Float>();
		this.sampleCount = 0;
		this.maxSampleCount = maxSampleCount;
		
		setFiltering(true);
		setFilterSize(filterSize);
	}
	
	public AccelerometerBuffer(){
		this(DEFAULT_MAX_SIZE);
	}
	
	/**
	 * Column order is 0 times, 1 x, 2 y, 3 z, as in get(). The lists are adopted by reference, not
	 * copied. Filter settings start at the field defaults, not those of any buffer the data came
	 * from.
	 */
	public AccelerometerBuffer(ArrayList<ArrayList> bufferColumnData){
		this.times = bufferColumnData.get(0);
		this.xs    = bufferColumnData.get(1);
		this.ys    = bufferColumnData.get(2);
		this.zs    = bufferColumnData.get(3);
		this.sampleCount = times.size();
		this.maxSampleCount = (sampleCount > DEFAULT_MAX_SIZE) ? sampleCount : DEFAULT_MAX_SIZE;
		// Filtering is on by default, so the filters are needed for the next addSample.
		initializeFilters();
		
		Log.d(TAG,"Creating new AccelerometerBuffer with the given "+sampleCount+" samples.");
	}
	
	/**
	 * Timestamps use System.currentTimeMillis, so every window query measures wall-clock gaps
	 * between samples.
	 */
	public synchronized void addSample(float x, float y, float z){
		long sampleTime = System.currentTimeMillis();
		
		//initialize the filters on first sample
		if(isEmpty()){
			Log.v(TAG,"Adding first sample to the empty buffer");
			// Filters are re-created only when a sample lands in an empty buffer, so values
			// smoothed before a clear() never mix into new ones.
			if(filterNewValues){
				Log.v(TAG,"Initializing new filters");
				initializeFilters();
			}
		}
		
		times.add(sampleTime);
		
		//filter values on the way in
		if(filterNewValues){
			xs.add(filterValue(xFilter, x));
			ys.add(filterValue(yFilter, y));
			zs.add(filterValue(zFilter, z));
		}else{
			xs.add(x);
			ys.add(y);
			zs.add(z);
		}
		
		sampleCount++;
		
		//trim list if necessary
		if(sampleCount > maxSampleCount){
			// A loop rather than one removal, because setMaxSampleCount may have lowered the cap:
			// with 600 held and the cap set to 500, the next add reaches 601 and drops 101 oldest
			// samples.
			while(sampleCount > maxSampleCount){
				times.remove(0);
				xs.remove(0);
				ys.remove(0);
				zs.remove(0);
				sampleCount--;
			}
		}
	}

	/**
	 * Windows are measured back from the newest sample, not from now: (5, 1) keeps samples between
	 * about 5 and 1 seconds older than the newest.
	 */
	public synchronized AccelerometerBuffer getDataFromTo(float timeSinceStart, float timeSinceEnd){
		return this.getDataSince(timeSinceStart).withoutLast(timeSinceEnd);
	}
	
	/**
	 * When the buffer holds no more history than asked for, this returns the buffer itself, not a
	 * copy. Otherwise the copy also takes the one sample just before the window. For example, with
	 * 10 samples and 3 in the window, the copy holds indices 6 to 9.
	 */
	public synchronized AccelerometerBuffer getDataSince(float time_seconds_ago) {
		
		if(getBufferLengthSeconds() <= time_seconds_ago){
			return this;
		}else{
			// The buffer spans more than the window here, so at least one sample lies outside it
			// and the start index below is never negative.
			int numSamples = getSampleCountDuringLast(time_seconds_ago);
			ArrayList<ArrayList> newBufferData = new ArrayList<ArrayList>();
			newBufferData.add(new ArrayList<Long>(times.subList(sampleCount - numSamples - 1,sampleCount)));
			newBufferData.add(new ArrayList<Float>(xs.subList(sampleCount - numSamples - 1,sampleCount)));
			newBufferData.add(new ArrayList<Float>(ys.subList(sampleCount - numSamples - 1,sampleCount)));
			newBufferData.add(new ArrayList<Float>(zs.subList(sampleCount - numSamples - 1,sampleCount)));
			return new AccelerometerBuffer(newBufferData);
		}
		
	}
	
	public synchronized AccelerometerBuffer withoutLast(float time_seconds_ago) {
		//new buffer with every sample except those of the last time_seconds_ago seconds
		int numSamples = getSampleCountDuringLast(time_seconds_ago);
		ArrayList<ArrayList> newBufferData = new ArrayList<ArrayList>();
		newBufferData.add(new ArrayList<Long>(times.subList(0,sampleCount - numSamples)));
		newBufferData.add(new ArrayList<Float>(xs.subList(0,sampleCount - numSamples)));
		newBufferData.add(new ArrayList<Float>(ys.subList(0,sampleCount - numSamples)));
		newBufferData.add(new ArrayList<Float>(zs.subList(0,sampleCount - numSamples)));
		return new AccelerometerBuffer(newBufferData);
	}
	
	private void initializeFilters() {
		xFilter = new LinkedList<Float>();
		yFilter = new LinkedList<Float>();
		zFilter = new LinkedList<Float>();
	}
	
	//Simple moving average filter
	//Takes a float, adds it to the filter, and returns the filter's average
	private float filterValue(LinkedList<Float> filterList, float newValue){
		// With filterSize 3, inputs 1, 2, 3, 4 come out as 1, 1.5, 2, 3.
		filterList.addFirst(newValue);
		while(filterList.size() > filterSize){
			filterList.removeLast();
		}
		return average(filterList);
	}
	
	/**
	 * The newest sample always counts, with age 0. With samples every 100 ms and 0.25 seconds
	 * asked, ages 0, 100 and 200 fit and 300 stops the loop, giving 3.
	 */
	public synchronized int getSampleCountDuringLast(float time_seconds){
		float currentBufferLength = getBufferLengthSeconds();
		if(currentBufferLength < time_seconds){
			Log.e(TAG,"Asking for the number of samples during last "+time_seconds+" Seconds, "+
					"when buffer is only "+currentBufferLength+" seconds long!");
			Log.e(TAG,"Returning the current size ("+times.size()+") instead...");
			return times.size();
		}else{		
			int count = 0;
			while(count < sampleCount && (lastSampleTime()-times.get(sampleCount-count-1)) / 1000.0 <= time_seconds) {
				count++;
			}
			Log.v(TAG,"There are "+count+" samples in the last "+
			String.format("%.3f", time_seconds)
			+" seconds");
			return count;
		}
	}
	
	public synchronized void clear(){
		Log.d(TAG,"Clearing the Accelerometer Buffer");
		times.clear();
		xs.clear();
		ys.clear();
		zs.clear();
		sampleCount = 0;
	}
	
	public float getBufferLengthSeconds(){
		// Zero for an empty or single-sample buffer, since both ends then read the same time or 0.
		return (float) ((lastSampleTime() - firstSampleTime()) / 1000.0);
	}
	
	/**
	 * An empty list would give 0/0, which is NaN; filterValue always adds before calling, so its
	 * list has at least one entry.
	 */
	public synchronized float average(LinkedList<Float> filterBuffer){
		double sum = 0;
		double size = filterBuffer.size();
		for(float value:filterBuffer){
			sum+=value;
		}
		return (float) (sum / size);
	}
	
	public long lastSampleTime(){
		if(sampleCount==0){
			return 0;
		}else{
			return times.get(sampleCount-1);
		}
	}
	
	public long firstSampleTime(){
		if(sampleCount==0){
			return 0;
		}else{
			return times.get(0);
		}
	}
	
	/**
	 * All six entries stay 0 when the buffer is empty. Forward angle uses x and side angle uses z,
	 * each against the norm.
	 */
	public synchronized float[] getLastSample(){
		float[] sample = new float[]{ // x,y,z,norm, forward-angle, side angle
			0,
			0,
			0,
			0,
			0,
			0};
		if(!isEmpty()){
			sample[0] = xs.get(sampleCount-1);
			sample[1] = ys.get(sampleCount-1);
			sample[2] = zs.get(sampleCount-1);
			sample[3] = getNorm(sample[0],sample[1],sample[2]);
			sample[4] = getAngle(sample[0],sample[3]);
			sample[5] = getAngle(sample[2],sample[3]);
		}
		return sample;
	}
	
	public synchronized long[] getTimeArray(){
		long[] timeArray = new long[sampleCount];
		for(int i=0; i<sampleCount; i++){
			timeArray[i] = times.get(i);
		}
		return timeArray;
	}
	
	public synchronized float[] getXArray(){
		float[] xArray = new float[sampleCount];
		for(int i=0; i<sampleCount; i++){
			xArray[i] = xs.get(i);
		}
		return xArray;
	}
	
	public synchronized float[] getYArray(){
		float[] yArray = new float[sampleCount];
		for(int i=0; i<sampleCount; i++){
			yArray[i] = ys.get(i);
		}
		return yArray;
	}
	
	public synchronized float[] getZArray(){
		float[] zArray = new float[sampleCount];
		for(int i=0; i<sampleCount; i++){
			zArray[i] = zs.get(i);
		}
		return zArray;
	}
	
	public synchronized float[] getNormArray(){
		float[] normArray = new float[sampleCount];
		float[] x = getXArray();
		float[] y = getYArray();
		float[] z = getZArray();
		for(int i=0; i<sampleCount; i++){
			normArray[i] = (float) Math.sqrt(Math.pow(x[i],2)+Math.pow(y[i],2)+Math.pow(z[i],2));
		}
		return normArray;
	}
	
	public synchronized float[] getForwardAngleArray(){
		float[] angleArray = new float[sampleCount];
		float[] xArray = getXArray();
		float[] normArray = getNormArray();
		for(int i=0; i<sampleCount; i++){
			angleArray[i] = getAngle(xArray[i],normArray[i]);
		}
		return angleArray;
	}
	
	public synchronized float[] getSideAngleArray(){
		float[] angleArray = new float[sampleCount];
		float[] zArray = getZArray();
		float[] normArray = getNormArray();
		for(int i=0; i<sampleCount; i++){
			angleArray[i] = getAngle(zArray[i],normArray[i]);
		}
		return angleArray;
	}
	
	
	public synchronized void setFiltering(boolean filtering) {
		this.filterNewValues = filtering;
	}
	

	/**
	 * Takes effect on the next filterValue call, which trims a longer window down by dropping its
	 * oldest entries.
	 */
	public synchronized void setFilterSize(int size) {
		this.filterSize = size;
	}
	
	public synchronized int getFilterSize() {
		return this.filterSize;
	}

	
	public int getSampleCount() {
		return sampleCount;
	}
	

	@SuppressWarnings("unchecked")
	@Override
	public synchronized AccelerometerBuffer clone(){
		ArrayList<ArrayList> newBufferData = new ArrayList<ArrayList>();
		newBufferData.add((ArrayList<Long>)times.clone());
		newBufferData.add((ArrayList<Float>)xs.clone());
		newBufferData.add((ArrayList<Float>)ys.clone());
		newBufferData.add((ArrayList<Float>)zs.clone());
		return new AccelerometerBuffer(newBufferData);
	}

	public synchronized boolean isEmpty() {
		if(times.isEmpty() && xs.isEmpty() && ys.isEmpty() && zs.isEmpty()){
			return true;
		}else{
			return false;
		}
	}
	
	@SuppressWarnings("rawtypes")
	public ArrayList get(int column_index){
		if(column_index == 0){
			return times;
		}else if(column_index==1){
			return xs;
		}else if(column_index==2){
			return ys;
		}else if(column_index==3){
			return zs;
		}else{
			return null;
		}
	}


	/**
	 * Example: axis 0.5 with norm 1 gives 30 degrees. A zero norm gives 0/0 and so NaN.
	 */
	public float getAngle(float axis, float norm) {
		//Divide axis by norm, take arcsine of the result, and then convert it from radians to degrees
		return (float) Math.toDegrees(Math.asin(axis/norm)); 
	}

	public float getNorm(float x, float y, float z){
		return  (float) Math.sqrt(Math.pow(x,2)+Math.pow(y,2)+Math.pow(z,2));
	}
	
	/**
	 * A lower cap is enforced only by the next addSample, not here.
	 */
	public synchronized void setMaxSampleCount(int sampleCount) {
		this.maxSampleCount = sampleCount;
	}
	
	public synchronized int getMaxSampleCount() {
		return this.maxSampleCount;
	}
	
	public boolean isFull() {
		if(sampleCount >= maxSampleCount){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Rounds to three decimals, e.g. 1.23456 becomes 1.235.
	 */
	public float round(float number){
		return (float) (Math.round(number*1000.0)/1000.0);
	}




}
