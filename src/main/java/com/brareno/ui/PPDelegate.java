package com.brareno.ui;

import com.brareno.core.PPStatusListener;
import com.brareno.core.internal.model.LoginResult;

/**
 * PPUIManager에서 전달하는 Callback메소드를 모아놓은 
 * 인터페이스 이다.
 */
public interface PPDelegate extends PPStatusListener {
    
    /**
     * 회원가입 혹은 로그인이 이루어져, 
     * 게임서버의 계정등을 연동했을때 전달된다.
     * @param result {@link LoginResult} 객체
     */
    void onLogin(LoginResult result);

    /**
     * 프리미엄 상품 구매에 성공한 경우.
     * @param resultUDID 유니크한 구매 식별 ID
     */
    void onPurchase(String resultUDID);
    
    /**
     * 구매에 실패한 경우.
     * @param failUDID 구매 실패 정보가 담겨진 ID
     */
    void onPurchaseFail(String failUDID);

    /**
     * 재시도 구매시작시 호출됩니다.
     */
    void onRetryPurchase(String udid);

    /**
     * 미완료 결제 완료시 총 미완료 결제 갯수가 전달됩니다.
     */
    void onUnfinishedPurchaseItemCount(long count);

    /**
     * 미완료 결제 재시작시 onResume 호출 후에 호출됩니다.
     * 그리고 미완료 결제가 있을경우에만 onRetryUnfinishedPurchaseEnd()을 호출합니다.
     */
    void onRetryUnfinishedPurchaseStart();

    /**
     * 미완료 결제 재시작시 onResume()호출 및 미완료 결제건을 처리가 끝난 후 호출됩니다.
     */
    void onRetryUnfinishedPurchaseEnd();
}
