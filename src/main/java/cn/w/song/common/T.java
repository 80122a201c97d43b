package cn.w.song.common;

public class T {
	public static int ABANDON = 0x0000;
	public static int CARRY = 0x0001;
	// ABANDON drops the fractional part; CARRY adds one when a positive fractional part remains
	public static int getInt(double value,int mode){
		if(ABANDON == mode){
			return (int)value;
		}else{
			if(CARRY == mode){
				int v = (int)value;
				if(v == 0){
					if(0 >=value)
						return 0;
					return 1;
				}
				// For 2.5, v is 2 and residue is 0.5, giving 3; negative values keep v because
				// their residue is never positive.
				double residue = value % v;
				return residue > 0 ? 1+v : v;
			}
			return 0;
		}
	}
}
