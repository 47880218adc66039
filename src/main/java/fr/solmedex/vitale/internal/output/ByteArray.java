/*
 * Wraps a byte array and moves it to and from native memory through JNA: setBytes(Pointer, n)
 * copies n bytes out of a pointer, and GetPointer copies the array into newly allocated Memory.
 */
package fr.solmedex.vitale.internal.output;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

public class ByteArray
{
	private byte [] _octets;
	
	public ByteArray( byte[] octets ) throws IllegalArgumentException
	{
		if( null == octets ){
			throw(new IllegalArgumentException("Le tableau doit non null"));
		}
		_octets = octets;
	}
	
	public ByteArray( int iSize ) throws IllegalArgumentException
	{
		if( iSize < 0 ){
			throw(new IllegalArgumentException("La taille du tableau doit positive"));
		}
		_octets = new byte[iSize]; 
	}

	public byte getByte( int indice ) throws ArrayIndexOutOfBoundsException 
	{
			return (_octets[indice] );
	}
	
	public void setByte( int indice, byte cByte ) throws ArrayIndexOutOfBoundsException
	{
		_octets[indice]=cByte;
	}
	
	/**
	 * Returns the array itself, so writes through it change this object.
	 */
	public byte[] getBytes(){
		return _octets ;
	}
	
	public String getString(){
		if( _octets != null ){
			// Decodes with the platform default charset and drops every NUL character wherever it
			// occurs.
			return new String(_octets).replace("\0",""); 
		}else{
			return null;
		}
		
	}
	
	/**
	 * Replaces the array with nbValues bytes read one by one from the pointer; a null nbValues
	 * throws on unboxing.
	 */
	public void setBytes( Pointer value, Integer nbValues ){
		if(nbValues < 0){
			throw(new IllegalArgumentException("La taille du tableau doit positive"));
		}
		_octets = new byte[nbValues];
		for( int i=0; i< nbValues; i++)
		{
			setByte(i,value.getByte(i));			
		}
	}

	public Pointer GetPointer()
	{
		Memory memoireAllouee=null;
		if( null == _octets )
		{
			return( null );
		}
		// An empty array gives null rather than a zero-size block.
		if( _octets.length <= 0 )
			return( null );
		memoireAllouee = new Memory( _octets.length );
		memoireAllouee.clear();
		memoireAllouee.write(0, _octets, 0, _octets.length );
		return(memoireAllouee );
	}

	public int getSize()
	{
		int inTaille=-1;
		if( null != _octets )
		{
			inTaille = _octets.length;
		}
		return( inTaille );
	}
	
	/**
	 * True for a null or empty array, as well as for all-zero bytes.
	 */
	public boolean isEgalZero()
	{
		boolean bRet=true;
		int i;
		
		if( null != _octets )
		{
			for( i=0; i< _octets.length; i++ )
			{
				if(_octets[i] != 0) {
					bRet=false; 
					break;
				}
			}
		}
		return( bRet );
	}

	public boolean isEqualTo(  ByteArray buffer  )
	{
		if( getSize() != buffer.getSize() )
			return ( false );

		int i;
		for( i = 0; i < _octets.length; i++ )
			if( _octets[i] != buffer.getByte(i) )
				return( false );

		return ( true );
	}

	/**
	 * Copies all of baBuffer starting at offset without growing the array, so running past its end
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void setBytes( int offset, ByteArray baBuffer )
	{
		if( null != _octets ) {
			int j=0;
			for(int i = offset; i < offset + baBuffer.getSize(); i++) {
				_octets[i] = baBuffer.getByte(j);
				j++;
			}
		}
	}


}
