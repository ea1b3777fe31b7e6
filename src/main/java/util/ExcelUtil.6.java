package util;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.FuturesOption;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.domain.SubAccount;
import com.mivirel.jasom.margins.service.riskbasedmargin.ClassGroup;
import com.mivirel.jasom.margins.service.riskbasedmargin.ProductGroup;
import com.mivirel.jasom.margins.service.riskbasedmargin.RBHGroup;
import com.mivirel.jasom.margins.service.riskbasedmargin.RiskArray;
import com.mivirel.jasom.margins.service.riskbasedmargin.RiskBasedMarginingResult;
import com.mivirel.jasom.margins.service.spanmargin.CombinedCommodity;
import com.mivirel.jasom.margins.service.spanmargin.CommodityGroup;
import com.mivirel.jasom.margins.service.spanmargin.SPANMarginingResult;
import com.mivirel.jasom.margins.service.spanmargin.SPANRiskArray;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

public class ExcelUtil {

    /**
     * Optional sections that can be appended after the SPAN requirement row.
     */
    public enum AdditionalInfo {
        FUTURE_COMPONENT_ADDITIONAL_INFOS,
        INTRA_COMMODITY_RULES,
        INTER_COMMODITY_RULES,
        DELIVERY_CHARGE_RULES
    }
	
	/**
	 * Replaces the named sheet with the printed strategies starting at row 0. Null matches leave
	 * any existing sheet as it is.
	 */
	private static void populateStrategySheet(Workbook wb, final String name, final Set<Strategy> matches) {
        if (matches != null) {
            int index = wb.getSheetIndex(name);
            if (index != -1) {
                wb.removeSheetAt(index);
            }
            Sheet sheet = wb.createSheet(name);
            sheet.setDefaultColumnWidth(16);
            outputToSheet(sheet, 0, (String) MarginUtil.printStrategies(matches));
        }
    }
	
	/**
	 * Rebuilds the sheet as nested blocks: product group, its class groups, then their components,
	 * each closed by a SUM row of the matching risk array. A null rbMargin leaves any existing
	 * sheet of that name untouched.
	 */
	private static void populatePortfolioMarginSheet(Workbook wb, final String name, final RBHGroup rbMargin) {
        if (rbMargin != null) {
        
    		// One yellow style per sheet is shared by every highlighted cell, which keeps the
    		// workbook's limited style count low.
    		CellStyle cellStyle = wb.createCellStyle();
    		cellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.YELLOW.getIndex());
    		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            // createSheet rejects a name already in the workbook, so the old sheet is removed
            // first.
            int index = wb.getSheetIndex(name);
            if (index != -1) {
                wb.removeSheetAt(index);
            }
            Sheet sheet = wb.createSheet(name);
            sheet.setDefaultColumnWidth(16);
            
            int row = 0;
            Row theRow = sheet.createRow(row++);
            
            //RBH Info:
            theRow.createCell(0).setCellValue("RBH");
            theRow = sheet.createRow(row++);
            
            Set<String> pGroups = rbMargin.getProductGroups();
            if (pGroups != null) {
            	for (String pGroupName : pGroups){
            		ProductGroup pGroup = rbMargin.getProductGroup(pGroupName);
            		if (pGroup == null) continue;  
            		
            		RiskArray pRiskArray = pGroup.getRiskArray();
            		int pWorstIndex = pRiskArray.getWorstLossIndex();
            		
            		//PRODUCT GROUP INFO
                	theRow = sheet.createRow(row++);

                    setCellValue(theRow, 0, "PRODUCT GROUP : ");
                    setCellValue(theRow, 1, pGroupName);
                    theRow = sheet.createRow(row++);
                    
                    Set<String> cGroups = pGroup.getClassGroups();
                    if (cGroups != null){
                    	for (String cGroupName : cGroups){
            		
                    		ClassGroup cGroup = pGroup.getClassGroup(cGroupName);
                    		if (cGroup == null) continue; 
                    		
                    		RiskArray cRiskArray = cGroup.getRiskArray();
                    		// In the default product group each class group is highlighted at its
                    		// own worst-loss index. Otherwise the class rows and components use
                    		// the product group's worst index.
                    		int cWorstIndex; 
                    		if(pGroup.isDefaultProductGroup()){
                    			cWorstIndex = cRiskArray.getWorstLossIndex();
                    		} else {
                    			cWorstIndex = pWorstIndex;
                    		}
                    		
                    		
                    		theRow = sheet.createRow(row++);

                    		setCellValue(theRow, 1, "CLASS GROUP : ");
				    setCellValue(theRow, 2, cGroupName);
				    populatePrice(theRow, cRiskArray);
				    theRow = sheet.createRow(row++);
                    
                    		Set<Component> components = cGroup.getComponents();
                    		if (components != null){
                    			for (Component comp : components) {
                    				if (comp == null) continue; 
					RiskArray rArray = cGroup.getComponentRiskArray(comp);
					theRow = sheet.createRow(row++);
					setCellValue(theRow, 2, comp.getSecurity().getSymbol());
					populatePrice(theRow, rArray);
					theRow = sheet.createRow(row++);
					setCellValue(theRow, 2, "Quantity:");
					if(comp.getSecurity().isOption()){
						populateVolatility(theRow, rArray);
					}
					theRow = sheet.createRow(row++);
					// Sells show as negative quantities; a sell of 5 gives -5.
					setCellValue(theRow, 2, (comp.isBuy() ? 1 : -1) * comp.getSecurityQuantity());
					populateRiskArray(theRow, rArray, cWorstIndex, cellStyle);
					// Each trailing createRow leaves a blank spacer row before the next block.
					theRow = sheet.createRow(row++);
                    			}   
                    		}
                    		
                    		
                    		theRow = sheet.createRow(row++);
                    		setCellValue(theRow, 1, "CLASS GROUP SUM: ");
                    		setCellValue(theRow, 2, cGroupName);
                    		populateRiskArray(theRow, cRiskArray, cWorstIndex, cellStyle);
                    		theRow = sheet.createRow(row++);
                    		
                    	}
                    }
                    
                    theRow = sheet.createRow(row++);
                    setCellValue(theRow, 0, "PRODUCT GROUP SUM: ");
                    setCellValue(theRow, 1, pGroupName);
                    populateRiskArray(theRow, pRiskArray, pWorstIndex, cellStyle);
                    theRow = sheet.createRow(row++);
                	
            	}
            }
            
            		
    		theRow = sheet.createRow(row++);
			setCellValue(theRow, 0, "REQUIREMENT : ");
			setCellValue(theRow, 4, rbMargin.getRequirement());
        }
     
	}
	
	/**
	 * Same layout as the RBH sheet, with combined commodities in place of class groups. A null
	 * spanResult leaves any existing sheet of that name untouched. Optional sections are appended
	 * after the REQUIREMENT row.
	 */
	private static void populateSPANMarginSheet(Workbook wb, final String name, final SPANMarginingResult spanResult, List<AdditionalInfo> additionalInfos) {
        if (spanResult != null) {
        
    		CellStyle cellStyle = wb.createCellStyle();
    		cellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.YELLOW.getIndex());
    		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            int index = wb.getSheetIndex(name);
            if (index != -1) {
                wb.removeSheetAt(index);
            }
            Sheet sheet = wb.createSheet(name);
            sheet.setDefaultColumnWidth(16);
            
            int row = 0;
            Row theRow = sheet.createRow(row++);
            
            //SPAN Info:
            theRow.createCell(0).setCellValue("SPAN");
            theRow = sheet.createRow(row++);
             
            Set<String> commodityGroups = spanResult.getCommodityGroups();
            // Collects each commodity group's combined commodities for the additional section.
            // Groups with no non-null combined commodity get no entry. Being a HashMap, it may
            // list groups in a different order from the main section.
            Map<String, List<CombinedCommodity>> combinedCommodityMap = new HashMap<String, List<CombinedCommodity>>();
            if (commodityGroups != null) {
            	for (String commodityGroupName: commodityGroups){
            		CommodityGroup commodityGroup = spanResult.getCommodityGroup(commodityGroupName);
            		if (commodityGroup == null) continue;  
            		
            		theRow = sheet.createRow(row++);
            		setCellValue(theRow, 0, "COMMODITY GROUP : ");
    			setCellValue(theRow, 1, commodityGroupName);
    			theRow = sheet.createRow(row++); //blank spacing row
    		
			Set<String> combinedCommodityNames = commodityGroup.getCombinedCommodities();
                    if (combinedCommodityNames != null){
                    	for (String combinedCommodityName: combinedCommodityNames){
            		
                    		CombinedCommodity combinedCommodity = commodityGroup.getCombinedCommodity(combinedCommodityName);
                    		if (combinedCommodity == null) continue; 
                    		
                    		List<CombinedCommodity> combinedCommodities = combinedCommodityMap.get(commodityGroupName);
                    		if(combinedCommodities == null){
					combinedCommodities = new ArrayList<CombinedCommodity>();
				}
                    		combinedCommodities.add(combinedCommodity);
                    		combinedCommodityMap.put(commodityGroupName, combinedCommodities);
                    		
                    		SPANRiskArray cRiskArray = combinedCommodity.getRiskArray();
                    		// Components and the combined-commodity sum are highlighted at this
                    		// combined commodity's own worst index. The commodity group sum uses
                    		// the group's own index.
                    		int cWorstIndex = cRiskArray.getWorstLossIndex();
                    		
                    		theRow = sheet.createRow(row++);
                    		setCellValue(theRow, 1, "Combined Commodity : ");
				    	setCellValue(theRow, 2, combinedCommodityName);
				    	theRow = sheet.createRow(row++);
                    
                    		Set<Component> components = combinedCommodity.getComponents();
                    		if (components != null){
                    			for (Component comp : components) {
                    				if (comp == null) continue; 
					SPANRiskArray rArray = combinedCommodity.getComponentRiskArray(comp);
					theRow = sheet.createRow(row++);
					setCellValue(theRow, 2, comp.getSecurity().getSymbol());
					populatePrice(theRow, rArray);
					theRow = sheet.createRow(row++);
					setCellValue(theRow, 2, "Quantity:");
					// Volatility is shown only for FuturesOption securities here, unlike the
					// isOption check on the RBH sheet.
					if(comp.getSecurity() instanceof FuturesOption){
						populateVolatility(theRow, rArray);
					}
					theRow = sheet.createRow(row++);
                    				setCellValue(theRow, 2, (comp.isBuy() ? 1 : -1) * comp.getSecurityQuantity());
					populateRiskArray(theRow, rArray, cWorstIndex, cellStyle);
					theRow = sheet.createRow(row++);
                    				
                    			}   
                    		}
                    		
                    		
                    		theRow = sheet.createRow(row++);
                    		setCellValue(theRow, 1, "Combined Commodity SUM: ");
			    	setCellValue(theRow, 2, combinedCommodityName);
			    	populateRiskArray(theRow, cRiskArray, cWorstIndex, cellStyle);
			    	theRow = sheet.createRow(row++);
                    		
			    	setCellValue(theRow, 3, "Charge");
			    	setCellValue(theRow, 4, combinedCommodity.getCharge());
			    	setCellValue(theRow, 5, "Credit");
			    	setCellValue(theRow, 6, combinedCommodity.getCredit());
			    	theRow = sheet.createRow(row++);
	    
                    	}
                    }
            		
                    theRow = sheet.createRow(row++);
                    setCellValue(theRow, 0, "COMMODITY GROUP SUM: ");
                    setCellValue(theRow, 1, commodityGroupName);
                    SPANRiskArray gRiskArray = commodityGroup.getRiskArray();
                    populateRiskArray(theRow, gRiskArray, gRiskArray.getWorstLossIndex(), cellStyle);
                    theRow = sheet.createRow(row++);
                    setCellValue(theRow, 3, "Initial");
                    setCellValue(theRow, 4, commodityGroup.getInitialMargin());
                    setCellValue(theRow, 5, "OptionValue");
                    setCellValue(theRow, 6, gRiskArray.getOptionValue());
                    theRow = sheet.createRow(row++);        	
            	}
            }
            
            		
    		theRow = sheet.createRow(row++);
			setCellValue(theRow, 0, "REQUIREMENT : ");
			// The performance bond is shown as the SPAN requirement.
			setCellValue(theRow, 4, spanResult.getPerformanceBond());
            
            row = populateAdditionalSpanInfos(combinedCommodityMap, sheet, row, additionalInfos); 
            	
        }
     
	
	}
	
	/**
	 * Writes only when shouldIncludeAdditionalInfo accepts the requested list for these four
	 * sections; otherwise row comes back unchanged. Each helper gets the list again, writes from
	 * row and returns the next free row, which must be carried forward.
	 */
	private static int populateAdditionalSpanInfos(Map<String, List<CombinedCommodity>> combinedCommodityMap, Sheet sheet, int row, List<AdditionalInfo> additionalInfos){
		if (shouldIncludeAdditionalInfo(additionalInfos,
				AdditionalInfo.FUTURE_COMPONENT_ADDITIONAL_INFOS,
				AdditionalInfo.INTRA_COMMODITY_RULES,
				AdditionalInfo.INTER_COMMODITY_RULES,
				AdditionalInfo.DELIVERY_CHARGE_RULES)
			){
			sheet.createRow(row++);
			Row theRow = sheet.createRow(row++);
			setCellValue(theRow, 0, "ADDITIONAL SPAN INFORMATION");

			for(Map.Entry<String, List<CombinedCommodity>> entry : combinedCommodityMap.entrySet()){
				sheet.createRow(row++);
				theRow = sheet.createRow(row++);
				setCellValue(theRow, 0, "COMMODITY GROUP : ");
				setCellValue(theRow, 1, entry.getKey());
				for(CombinedCommodity combinedCommodity : entry.getValue()){
					sheet.createRow(row++);
					theRow = sheet.createRow(row++);
					setCellValue(theRow, 1, "Combined Commodity : ");
					setCellValue(theRow, 2, combinedCommodity.getName());

					row = populateFuturesComponentAdditionalInfos(combinedCommodity, sheet, row, additionalInfos);
					row = populateIntraCommodityRules(extractSPANRequirementFromCombinedCommodity(combinedCommodity), sheet, row, additionalInfos);
					row = populateInterCommodityRules(extractSPANRequirementFromCombinedCommodity(combinedCommodity), sheet, row, additionalInfos);
					row = populateDeliveryChargeRules(extractSPANRequirementFromCombinedCommodity(combinedCommodity), sheet, row, additionalInfos);
				}
			}
		}
		return row;
	}
	
	/**
	 * Writes a balance summary below the given row: the header goes on row+1 and the labels fill
	 * the ten rows after it, so the caller must leave those rows free. Every later position is
	 * derived from row, and nothing is returned.
	 */
	private static void summaryPortfolioManagementData(final Workbook wb, final Sheet sheet, int row, Account currentAccount, DataFormat format) {

		HSSFFont headerFont = (HSSFFont) wb.createFont();
		headerFont.setBold(true);
		headerFont.setColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
		
		HSSFFont dataFont = (HSSFFont) wb.createFont();
		dataFont.setBold(false);
		dataFont.setColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
		
		HSSFCellStyle upStyle = (HSSFCellStyle) wb.createCellStyle();
		decorateStyle(upStyle, HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), headerFont, format);
		
		HSSFCellStyle upDataStyle = (HSSFCellStyle) wb.createCellStyle();
		decorateStyle(upDataStyle, HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), dataFont, format);
				
		AccountBalance currentBalance = currentAccount.getAccountBalance();
		int balanceAttributeCount = 10;
		// Twenty labels: indexes 0-9 go in column 0 and indexes 10-19 go in merged columns 3-5 of
		// the same ten rows. The array size must stay equal to the loop bound of twice
		// balanceAttributeCount.
		String[] columnValues = new String[balanceAttributeCount +10];
		columnValues[0] = "Cash";
		columnValues[1] = "Margin";
		columnValues[2] = "Short";
		columnValues[3] = "Income";
		columnValues[4] = "B/P with MMF";
		columnValues[5] = "A/F with MMF";
		columnValues[6] = "DTBP";
		columnValues[7] = "Cash Receipts";
		columnValues[8] = "MMKT Prin Bal";
		columnValues[9] = "MMKT Accr Int";
		columnValues[10] = "Total Marginable Long Value";
		columnValues[11] = "Total Long Option Mkt Value";
		columnValues[12] = "Total Short option Mkt Value";
		columnValues[13] = "Total Short Value";
		columnValues[14] = " PM Equity";
		columnValues[15] = "Excess/Deficiency";
		columnValues[16] = "Equity %";
		columnValues[17] = "Day Trade Factor /Equity";
		columnValues[18] = "Current SMA Balance";
		columnValues[19] = "Liq Value";
		
		
		row++;
		Row theRow = sheet.createRow(row);
		Cell theCell = theRow.createCell(0);
		theCell.setCellValue("");
		theCell.setCellStyle(upStyle);
		theCell = theRow.createCell(1);
		theCell.setCellValue("Settled Balance");
		theCell.setCellStyle(upStyle);
		theCell = theRow.createCell(2);
		theCell.setCellValue("Projected Balance");
		theCell.setCellStyle(upStyle);	
		theCell = theRow.createCell(3);
		theCell.setCellValue("Total Haircut");
		sheet.addMergedRegion(new CellRangeAddress(theRow.getRowNum(), theRow.getRowNum(), 3 ,5));
		theCell.setCellStyle(upStyle);	
		theCell = theRow.createCell(6);
		
		
		String name = sheet.getSheetName();
		// Only these two exact sheet names select the TIMS result; any other name reads the TDAC
		// result.
		boolean isTIMS = "TIMS Clearing PM".equals(name) || "TIMS Customer PM".equals(name);
		
		RiskBasedMarginingResult pmResult = isTIMS ? 
				currentAccount.getAccountBalance().getTIMSPMResult() : currentAccount.getAccountBalance().getTDACPMResult();
		
		// This is outside both try blocks, so a failure here escapes the method with only the
		// header cells written.
		theCell.setCellValue(pmResult.getRequirement());
		theCell.setCellStyle(upDataStyle);	
	
		int i =0;
		int rollingRowCount = row;
		int dataRowCount = row;
		// first ten labels go in column 0 of new rows, the other ten in column 3 of the same rows
		for (; i < (balanceAttributeCount *2); i++) {
			
			if (i< balanceAttributeCount){
				row++;
				theRow = sheet.createRow(row);
				theCell = theRow.createCell(0);
				theCell.setCellValue(columnValues[i]);
				
			} else{				
				// rollingRowCount starts at the header row, so label 10 lands on the same row as
				// label 0. getRow relies on the first ten iterations having already created these
				// rows.
				rollingRowCount ++;
				row = rollingRowCount;
				theRow = sheet.getRow(row);
				theCell = theRow.createCell(3);
				theCell.setCellValue(columnValues[i]);
				sheet.addMergedRegion(new CellRangeAddress(theRow.getRowNum(), theRow.getRowNum(), 3 ,5));

			}
			theCell.setCellStyle(upStyle);
		}
		
		//NaN balance values are left blank
		
		try {
			// Indexes 0-9 pair with labels 10-19 and go in column 6. Indexes 10-15 pair with
			// labels 4-9 ("B/P with MMF" to "MMKT Accr Int") and go in column 2.
			double[] balanceValues = new double[16];
			balanceValues[0] = currentBalance.getLongMarginValue();
			balanceValues[1] = currentBalance.getLongOptionMarketValue();
			balanceValues[2] = currentBalance.getShortOptionMarketValue();
			balanceValues[3] = currentBalance.getShortMarginValue();
			balanceValues[4] = currentBalance.getEquityAmount();
			balanceValues[5] = currentBalance.getMaintenanceExcessDeficiencyAmount();
			balanceValues[6] = currentBalance.getEquityPercentage();
			balanceValues[7] = currentBalance.getDayTradingEquityAmount();
			balanceValues[8] = currentBalance.getSmaAmount();
			balanceValues[9] = currentBalance.getLiquidationValue();
			balanceValues[10] = currentBalance.getBuyingPowerWithMMFAmount();
			balanceValues[11] = currentBalance.getAvailableFundsAmount();
			balanceValues[12] = currentBalance.getDayTradingBuyingPowerAmount();
			balanceValues[13] = currentBalance.getCashReceipts();
			balanceValues[14] = currentBalance.getMoneyMarketFundAmount();
			balanceValues[15] = currentBalance.getAccruedInterestAmount();
			
			row = dataRowCount;
			for (i = 0; i < balanceAttributeCount; i++) {
				row++;
				theRow = sheet.getRow(row);
				theCell = theRow.createCell(6);
				if (!Double.isNaN(balanceValues[i])) {
					theCell.setCellValue(balanceValues[i]);
				}
				theCell.setCellStyle(upDataStyle);
			}
			
			try {
				List<SubAccount> subAccounts = currentAccount.getSubAccounts();
				// Sub-account rows start at the first data row. Creating cell 0 again replaces the
				// label there, so "Cash", "Margin" and "Short" are overwritten in turn by the
				// sub-account types.
				for (i = 0; i < subAccounts.size(); i++) {
					dataRowCount ++;
					row = dataRowCount;
					theRow = sheet.getRow(row);
					theCell = theRow.createCell(0);
					theCell.setCellValue(subAccounts.get(i).getSubAccountType().toString());
					theCell.setCellStyle(upStyle);
					theCell = theRow.createCell(1);
					theCell.setCellValue(subAccounts.get(i).getSettledCashAmount());
					theCell.setCellStyle(upDataStyle);
					theCell = theRow.createCell(2);
					theCell.setCellValue(subAccounts.get(i).getTotalCashAmount());
					theCell.setCellStyle(upDataStyle);
				}
				// With one or two sub-accounts this pads to three rows with merged N/A cells, so
				// the Income row stays the fourth data row. All rows after this are placed
				// relative to dataRowCount, so they shift with the sub-account count.
				if (subAccounts.size() < 3) {
					dataRowCount ++;
					row = dataRowCount;
					theRow = sheet.getRow(row);
					theCell = theRow.createCell(1);
					theCell.setCellValue("N/A");
					sheet.addMergedRegion(new CellRangeAddress(theRow.getRowNum(), theRow.getRowNum(), 1 ,2));
					theCell.setCellStyle(upDataStyle);	
					if (subAccounts.size() < 2) {
						dataRowCount ++;
						row = dataRowCount;
						theRow = sheet.getRow(row);
						theCell = theRow.createCell(1);
						theCell.setCellValue("N/A");
						sheet.addMergedRegion(new CellRangeAddress(theRow.getRowNum(), theRow.getRowNum(), 1 ,2));
						theCell.setCellStyle(upDataStyle);	
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// The Income row has no value and gets a merged N/A across columns 1-2.
			dataRowCount ++;
			row = dataRowCount;
			theRow = sheet.getRow(row);
			theCell = theRow.createCell(1);
			theCell.setCellValue("N/A");
			sheet.addMergedRegion(new CellRangeAddress(theRow.getRowNum(), theRow.getRowNum(), 1 ,2));
			theCell.setCellStyle(upDataStyle);	

			// Column 1 is set blank but styled, so the merged look of the rows above carries on.
			for (i = 10; i < 16; i++) {
				dataRowCount ++;
				row = dataRowCount;
				theRow = sheet.getRow(row);
				theCell = theRow.createCell(1);
				theCell.setCellValue("");
				theCell.setCellStyle(upDataStyle);
				theCell = theRow.createCell(2);
				if (!Double.isNaN(balanceValues[i])) {
					theCell.setCellValue(balanceValues[i]);
				}
				theCell.setCellStyle(upDataStyle);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
