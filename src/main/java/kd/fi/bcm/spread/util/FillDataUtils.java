/*
 * Builds string keys and row matches from the dimension members attached to a spread cell, so
 * cells can be paired with data rows or cached values. Key variants join member numbers with a
 * bar. They can swap the EC and PC currency members for the two virtual currencies from
 * getVirtualCurr, append an organisation's base currency, include assist dimensions, or use the
 * alternative numbers from getNumberForDCTrain.
 */
package kd.fi.bcm.spread.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.util.VirtualCurrencyUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.Row;
import kd.fi.bcm.spread.model.schema.DimTableDef;
import kd.sdk.annotation.SdkDeprecated;

public class FillDataUtils {

    public static boolean matched(Cell cell, Row row) {
        return matched(cell.getMemberFromUserObject(), row);
    }

    /**
     * Each member's dimension code is mapped to its table column name, and the row must have that
     * column with a value equal to the member number. An empty member list matches any row.
     */
    public static boolean matched(List<IDimMember> members, Row row) {
        return members.stream().allMatch(member -> {
            String memkey = DimTableDef.searchByCode(member.getDimension().getUqCode())
                    .getTblColName();
            return row.constainColName(memkey) && row.getColValue(memkey)
                    .equals(member.getNumber());
        });
    }

    /**
     * 以单元格维度成员编码构建键，本位币/母币替换为虚拟币种
     */
    public static String combineMemberKey(Cell cell, List<DimMember> virtualCurr) {
        List<String> key = new ArrayList<>();
        List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
        if (memberFromUserObject != null) {
            for (IDimMember m : memberFromUserObject) {
                if (m != null) {
                    // 获取本地或者母币
                    if (virtualCurr != null && virtualCurr.size() == 2 && SysDimensionEnum.Currency
                            .getNumber().equals(m.getDimension().getNumber())) {
                        if (StringUtil.equals(CurrencyEnum.EC.getNumber(), m.getNumber())) {
                            m = virtualCurr.get(0);
                        } else if (StringUtil.equals(CurrencyEnum.PC.getNumber(), m.getNumber())) {
                            m = virtualCurr.get(1);
                        }
                    }
                    key.add(m.getNumber());
                }
            }
        }
        return String.join("|", key);
    }

    /**
     * 以单元格维度成员编码+组织本位币构建键
     */
    public static String combineOrgEcKey(Cell cell,
            IRelaMembSupplier<String, String> orgTranEcSupplier) {
        StringBuilder sb = new StringBuilder();
        String currencyCode = "";
        for (IDimMember m : cell.getMemberFromUserObject()) {
            if (m != null) {
                sb.append(m.getNumber());
                // 获取组织的本位币
                if (SysDimensionEnum.Entity.getNumber().equals(m.getDimension().getNumber())) {
                    currencyCode = orgTranEcSupplier.access(m.getNumber());
                }
            }
        }
        sb.append(currencyCode);
        return sb.toString();
    }

    /**
     * 以单元格维度成员（含辅助维）编码构建键
     */
    public static String combineKey(Cell cell) {
        List<String> key = new ArrayList<>();
        for (IDimMember m : cell.getMemberFromUserObjectWithAssistDim()) {
            if (m != null) {
                key.add(m.getNumber());
            }
        }
        return String.join("|", key);
    }

    /**
     * A null org gives an empty list. Otherwise the first two virtual currency records are wrapped
     * in order as Currency members, which matches the EC and PC positions that combineMemberKey
     * reads. The org must therefore have at least two such records.
     */
    public static List<DimMember> getVirtualCurr(Object orgid) {
        List<DimMember> virtualCurr = new ArrayList<>(10);
        if (orgid != null) {
            List<DynamicObject> virtualCurrs = VirtualCurrencyUtil.getVirtualCurr(orgid);
            Dimension currency = new Dimension(
                    ResManager.loadKDString("币种", "FillDataUtils_0", "fi-bcm-report",
                            new Object[0]), SysDimensionEnum.Currency.getNumber(), "");
            virtualCurr.add(new DimMember(virtualCurrs.get(0).getString("currency.name"),
                    virtualCurrs.get(0).getString("currency.number"), "", currency));
            virtualCurr.add(new DimMember(virtualCurrs.get(1).getString("currency.name"),
                    virtualCurrs.get(1).getString("currency.number"), "", currency));
        }
        return virtualCurr;
    }

    /**
     * Loaded once per instance and used as the dimension name by the instance variant below, which
     * otherwise builds the same two members as getVirtualCurr.
     */
    String cyDimName = ResManager.loadKDString("币种", "FillDataUtils_0", "fi-bcm-report",
            new Object[0]);

    public List<DimMember> getVirtualCurr_EXP(Object orgid) {
        List<DimMember> virtualCurr = new ArrayList<>(10);
        if (orgid != null) {
            List<DynamicObject> virtualCurrs = VirtualCurrencyUtil.getVirtualCurr(orgid);
            Dimension currency = new Dimension(cyDimName,
                    SysDimensionEnum.Currency.getNumber(), "");
            virtualCurr.add(new DimMember(virtualCurrs.get(0).getString("currency.name"),
                    virtualCurrs.get(0).getString("currency.number"), "", currency));
            virtualCurr.add(new DimMember(virtualCurrs.get(1).getString("currency.name"),
                    virtualCurrs.get(1).getString("currency.number"), "", currency));
        }
        return virtualCurr;
    }

    /**
     * 以单元格维度成员编码构建键
     */
    public static String combineMemberKey(Cell cell) {
        List<String> key = new ArrayList<>();
        for (IDimMember m : cell.getMemberFromUserObject()) {
            if (m != null) {
                key.add(m.getNumber());
            }
        }
        return String.join("|", key);
    }

    /**
     * 根据cell的维度成员构建键 <BR/>
     * DC训练版
     */
    @SdkDeprecated
    public static String combineKeyForDC(Cell cell) {
        List<IDimMember> memberList = cell.getMemberFromUserObject();
        // 存在period_RC
        boolean periodIsRC = memberList.stream().anyMatch(
                e -> e != null && PresetConstant.PERIOD_DIM.equals(e.getDimension().getNumber()));

        return memberList.stream().filter(m -> m != null)
                .map(m -> getNumberForDCTrain(m, periodIsRC)).collect(Collectors.joining("|"));
    }


    /**
     * Uses the same numbers as combineKeyForDC but keys them by dimension number instead of
     * joining them. A second member of the same dimension replaces the first.
     */
    public static Map<String, String> combineKeyForDC_DimMembs (Cell cell){
        List<IDimMember> memberList = cell.getMemberFromUserObject();
        // 存在period_RC
        boolean periodIsRC = memberList.stream().anyMatch(
            e -> e != null && PresetConstant.PERIOD_DIM.equals(e.getDimension().getNumber()));
        Map<String, String> dimMembs = new HashMap<>(16);
        for (IDimMember member : memberList) {
            if (member == null) {
                continue;
            }
            dimMembs.put(member.getDimension().getNumber(), getNumberForDCTrain(member, periodIsRC));
        }
        return dimMembs;
    }



    /**
     * Checks run in order. A currency member with an original number returns that number, and an
     * entity member with a Par_SonNum value returns that value. A fiscal-year member returns its
     * original number only when it is LastYear and no period member is present. Anything else
     * returns the plain number. Currency and fiscal-year members are cast to DimMember, so they
     * must be of that type.
     */
    public static String getNumberForDCTrain(IDimMember m, boolean periodIsRC) {
        if (DimTypesEnum.CURRENCY.getNumber().equals(m.getDimension().getNumber())
                && ((DimMember) m).getOriNumber() != null) {
            return ((DimMember) m).getOriNumber();
        } else if (m.getPar_SonNum() != null && DimTypesEnum.ENTITY.getNumber()
                .equals(m.getDimension().getNumber())) {
            return m.getPar_SonNum();
        } else if (!periodIsRC && PresetConstant.FY_DIM.equals(m.getDimension().getNumber())) {
            String oriNum = ((DimMember) m).getOriNumber();
            if ("LastYear".equals(oriNum)) {
                return oriNum;
            }
        }
        return m.getNumber();
    }

}
