/*
 * Holds one editable purchase line: quantity, price and sum as strings, plus ids for goods,
 * assortment, category and the owning purchase. A dirty flag marks values that its on-screen form
 * has not yet shown. PurchaseRowsAdapter rebinds the form while the flag is set, then clears it.
 */
package com.beldetec.budget.document;

public class PurchaseRow 
{
    private String qty;
    private String price;
    private String sum;
    private Long goodsId;
    private Long assortmentId;
    private String assortmentName;
    private long purchaseId;
    private Long categoryId;
    /**
     * Set by setAssortmentId, setQty, setPrice and setAssortmentName, but not by setSum,
     * setGoodsId or setCategoryId. Those three changes alone do not trigger a form rebind.
     */
    private boolean dirty = false;
    private long id;
    
	public String getLabel() 
	{
    	// Joins name, quantity and sum with slashes and shows ? for any null or empty part. Name
    	// null, qty 2 and sum 10 give  ? /2/10.
    	final StringBuilder builder = new StringBuilder();
    	builder.append(assortmentName == null || "".equals(assortmentName) ? " ? " : assortmentName).append("/")
    			.append(qty == null || "".equals(qty) ? " ? " : qty).append("/")
    			.append(sum == null || "".equals(sum) ? " ? " : sum);
    	return builder.toString();
    }

	public long getId() 
	{
		return id;
	}
	
	public void setPurchaseId(long purchaseId)
	{
		this.purchaseId = purchaseId;
	}

	public Long getAssortmentId() 
	{
		return assortmentId;
	}

	public void setAssortmentId(Long assortmentId) 
	{
		dirty = true;
		this.assortmentId = assortmentId;
	}

	public String getQty() 
	{
		return qty;
	}

	public void setQty(String qty) 
	{
		dirty = true;
		this.qty = qty;
	}

	public String getPrice()
	{
		return price;
	}

	public void setPrice(String price) 
	{
		dirty = true;
		this.price = price;
	}

	public String getSum() 
	{
		return sum;
	}

	public void setSum(String sum) 
	{
		this.sum = sum;
	}

	public String getAssortmentName() 
	{
		return assortmentName;
	}

	public void setAssortmentName(String assortmentName) 
	{
		dirty = true;
		this.assortmentName = assortmentName;
	}

	public Long getGoodsId() 
	{
		return goodsId;
	}

	public void setGoodsId(Long goodsId) 
	{
		this.goodsId = goodsId;
	}

	public Long getCategoryId()
	{
		return categoryId;
	}

	public void setCategoryId(Long categoryId)
	{
		this.categoryId = categoryId;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void setDirty(boolean dirty) 
	{
		this.dirty = dirty;
	}
	
}
