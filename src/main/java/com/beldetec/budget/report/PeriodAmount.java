package com.beldetec.budget.report;

/**
 * Amounts of one report column (period), in cents. periodKey is the start of day of the period
 * start. A null amount means nothing was booked in the period, which the tables show as an empty
 * cell; the budget fields hold actual and planned income, expenditure and balance side by side.
 */
public class PeriodAmount {
    public final long periodKey;
    /**
     * Long rather than long, so null can stand for an empty cell apart from a booked 0.
     */
    public Long amount;
    public Long income;
    public Long expenditure;
    public Long balance;
    public Long plannedIncome;
    public Long plannedExpenditure;
    public Long plannedBalance;

    /**
     * An empty column.
     */
    public PeriodAmount(long periodKey) {
        this.periodKey = periodKey;
    }

    /**
     * A column with one amount only; the budget fields stay null.
     */
    public PeriodAmount(long periodKey, Long amount) {
        this.periodKey = periodKey;
        this.amount = amount;
    }

    /**
     * A budget column, with the balances still unset.
     */
    public PeriodAmount(long periodKey, Long income, Long expenditure, Long plannedIncome, Long plannedExpenditure) {
        // balance and plannedBalance stay null here and have to be set once the column is
        // complete.
        this.periodKey = periodKey;
        this.income = income;
        this.expenditure = expenditure;
        this.plannedIncome = plannedIncome;
        this.plannedExpenditure = plannedExpenditure;
    }

    /**
     * A copy, so a node can add to its own column without touching the template it came from.
     */
    public PeriodAmount(PeriodAmount source) {
        // The fields are immutable Long values, so copying the references gives an independent
        // column.
        this.periodKey = source.periodKey;
        this.amount = source.amount;
        this.income = source.income;
        this.expenditure = source.expenditure;
        this.balance = source.balance;
        this.plannedIncome = source.plannedIncome;
        this.plannedExpenditure = source.plannedExpenditure;
        this.plannedBalance = source.plannedBalance;
    }
}
