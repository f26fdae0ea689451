package com.fendabex.adiscope.reward;

/**
 * The reward a unit grants: its type (unit name) and amount.
 */
public interface RewardItem {
    String getType();

    long getAmount();
}
